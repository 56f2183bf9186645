package com.selvibex.core.entities;

/**
 * A deal of the brand: its name and the page that shows it.
 */
public class DealItem extends HostItem {
	private static final long serialVersionUID = 1L;

	private String url;

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getType() {
		return "Deals";
	}
}

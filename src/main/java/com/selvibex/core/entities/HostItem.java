package com.selvibex.core.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of the host screen: a deal, a poll, or a category row whose id is -1 and whose type
 * names the category ("Deals" or "Polls").
 */
public class HostItem implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int id;
	protected String type;
	protected String name;
	private Date updatedAt;

	public HostItem() {
	}

	public HostItem(int id, String type, String name) {
		this.id = id;
		this.type = type;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	/**
	 * The text shown in the host lists.
	 */
	public String getHostItemName() {
		return name;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}

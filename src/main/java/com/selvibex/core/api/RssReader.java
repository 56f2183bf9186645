package com.selvibex.core.api;

import com.selvibex.core.entities.RssFeedItem;
import com.selvibex.core.entities.StorySynopsisItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide reader that downloads RSS feeds and turns each item element into a
 * StorySynopsisItem.
 */
public class RssReader {

    private static RssReader instance;

    private RssReader() {

    }

    public static RssReader instance() {

	if (instance == null)
	    instance = new RssReader();

	return instance;
    }

    /**
     * Get story synopses of RssFeeds.
     * 
     * @param rssFeeds
     */
    public List<StorySynopsisItem> getStorySynopsesList(List<RssFeedItem> rssFeeds) {
	List<StorySynopsisItem> result = new ArrayList<StorySynopsisItem>();

	// Feeds without a URL are skipped. The items of all feeds are joined in feed order.
	for (RssFeedItem item : rssFeeds) {
	    String url = item.getUrl();
	    if (url != null) {
		List<StorySynopsisItem> storySynopsesList = this.readStorySynopses(url);
		for(StorySynopsisItem synopsisItem : storySynopsesList){
		    synopsisItem.setSynopsis(this.removeSpecialCharacter(synopsisItem.getSynopsis()));
		    result.add(synopsisItem);
		}
	    }
	}

	return result;
    }
    
    /**
     * remove specific characters from synopsis
     * @param synopsis
     */
    private String removeSpecialCharacter(String synopsis){
	// Newlines and tabs are deleted, not replaced with spaces, so "a\nb" becomes "ab". Null passes
	// through unchanged.
	String data = synopsis; 
	if(synopsis == null){
	    return synopsis;
	}else{
	    data = data.replace("\n", ""); // newline
	    data = data.replace("\t", ""); // tab
	    data = data.trim();
	}
	
	return data;
    }

    private List<StorySynopsisItem> readStorySynopses(String url) {

	List<StorySynopsisItem> result = new ArrayList<StorySynopsisItem>();

	// Any failure returns the items collected so far, possibly none.
	try {
	    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	    // Keep external entities of the feed from being resolved
	    try {
		// A parser without one of these features throws ParserConfigurationException. That is
		// ignored, so reading goes on with the parser's defaults.
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException ignored) {
	    }
	    DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
	    // Load the rss
	    URL rssUrl = new URL(url);
	    Document doc;
	    try (InputStream in = rssUrl.openStream()) {
		doc = docBuilder.parse(in);
	    }
	    NodeList nodes = doc.getElementsByTagName("item");

	    // Iterate the story synopses
	    // Store the data into array list
	    for (int i = 0; i < nodes.getLength(); i++) {
		Element element = (Element) nodes.item(i);
		StorySynopsisItem story = new StorySynopsisItem();
		story.setTitle(getElementValue(element, "title"));
		story.setSynopsis(getElementValue(element, "description"));
		
		// new Date(String) throws IllegalArgumentException on text it cannot parse. The outer
		// catch then ends this feed and keeps only the items read before.
		String pubDate = getElementValue(element, "pubDate");
		if((pubDate != null) && (pubDate.length() > 0))
		    story.setDatePublished(new Date(getElementValue(element, "pubDate")));
		else
		    story.setDatePublished(null);
		
		story.setLink(getElementValue(element, "link"));
		result.add(story);
	    }
	} catch (Exception ex) {
	    if (ex != null)
		ex.printStackTrace();
	}
	return result;
    }

    /**
     * Get CharacterData from an element.
     * 
     * @param e
     */
    private String getCharacterDataFromElement(Element e) {
	// Returns "" when the first child is not text or CDATA, and null for a missing element.
	if (e == null)
	    return null;
	try {
	    Node child = e.getFirstChild();
	    String data = "";
	    if (child instanceof CharacterData) {
		CharacterData cd = (CharacterData) child;
		data = cd.getData();
	    }
	    return data;
	} catch (Exception ex) {
	    throw new RuntimeException(ex);
	}
    }

    /**
     * Using the parent element and child label name we get the element value.
     * 
     * @param parent
     * @param label
     */
    private String getElementValue(Element parent, String label) {
	// Takes the first matching descendant of the item, at any depth.
	return getCharacterDataFromElement((Element) parent.getElementsByTagName(label).item(0));
    }
}

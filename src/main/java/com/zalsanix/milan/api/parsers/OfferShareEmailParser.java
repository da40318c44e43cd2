/*
 * Parses the answer stream as XML and returns the text of its first <body> element. A missing body
 * throws rather than returning an empty string, and errors from the XML builder also reach the
 * caller.
 */
package com.zalsanix.milan.api.parsers;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the share email HTML from the <body> of the offer share email answer. Throws when the
 * answer has none, so the callers compose the email themselves.
 */
public class OfferShareEmailParser {

	private static final String BODY = "body";

	public OfferShareEmailParser() {
	}

	public String parse(InputStream is) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Entity references stay as reference nodes instead of being replaced by their text.
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new InputSource(is));
		NodeList bodies = doc.getElementsByTagName(BODY);
		if (bodies.getLength() == 0) {
			throw new Exception("No " + BODY + " in the offer share email answer");
		}
		// getTextContent joins the text of the element and all its descendants, dropping child
		// tags, so HTML sent as escaped text inside the body comes back as an HTML string.
		return bodies.item(0).getTextContent();
	}
}

/*
 * Provides the shared fetch and decode steps for all feed parsers. getInputStream issues the
 * authenticated GET. getJSONData reads the whole body as UTF-8 JSON, while getXMLData parses it as
 * DOM and converts it recursively with toJSONObject and toJSONValue into the shape the JSON feed
 * has. Subclasses implement parse(), and the XML variants only override getJSONData to call
 * getXMLData. Fetch and parse errors propagate to the subclass.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of every feed parser: fetches the feed URL with a GET and the app's basic credentials, and
 * hands the answer over as JSON (getJSONData) or as the XML document turned into the same JSON
 * (getXMLData), so the XML parsers read the feeds with the rules of the JSON ones.
 */
public abstract class BaseFeedParser {

	/**
	 * XML form of the feeds: the root element stands for the JSON root object, an element per key;
	 * an array key holds one element per item, named as below.
	 */
	private static final HashMap<String, String> ARRAY_ITEMS = new HashMap<String, String>();
	static {
		// Key: the name of an array element; value: the only child name kept as an item. Example:
		// a children element keeps its category children.
		ARRAY_ITEMS.put("offers", "offer");
		ARRAY_ITEMS.put("locations", "location");
		ARRAY_ITEMS.put("categories", "category");
		ARRAY_ITEMS.put("children", "category");
		ARRAY_ITEMS.put("offer_categories", "category");
		ARRAY_ITEMS.put("imgs", "img");
		ARRAY_ITEMS.put("offer_slides", "offer_slide");
		ARRAY_ITEMS.put("offer_banners", "offer_banner");
		ARRAY_ITEMS.put("states", "state");
		ARRAY_ITEMS.put("areas", "area");
		ARRAY_ITEMS.put("cities", "city");
	}

	/**
	 * Stored once; subclasses read it to build sibling parsers for the same feed.
	 */
	protected final String feedUrl;
	protected final MilanApp app;

	protected BaseFeedParser(String feedUrl, MilanApp app) {
		this.feedUrl = feedUrl;
		this.app = app;
	}

	/**
	 * Subclasses narrow the return type to their own result.
	 */
	public abstract Object parse();

	public boolean hasMorePages() {
		return false;
	}

	/**
	 * The body of the answer to a GET of the feed URL. Basic credentials for any host and port.
	 */
	protected InputStream getInputStream() throws Exception {
		// Each call creates a new client and makes a new request, so every fetch hits the network.
		HttpGet httpget = new HttpGet(feedUrl);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// A null host with ANY_PORT matches every server; the client sends the credentials when a
		// server asks for basic authentication.
		httpClient.getCredentialsProvider().setCredentials(
				new AuthScope(null, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword()));
		HttpResponse httpResponse = httpClient.execute(httpget);
		// The caller owns the stream and must close it, as getJSONData and getDocument do.
		return httpResponse.getEntity().getContent();
	}

	protected JSONObject getJSONData() throws Exception {
		InputStream is = getInputStream();
		try {
			// Decoded as UTF-8 whatever charset the response declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			// Throws JSONException when the body is not a single JSON object, for example an HTML
			// error page.
			return new JSONObject(sb.toString());
		} finally {
			// The stream is closed even when reading or parsing throws.
			is.close();
		}
	}

	protected Document getDocument() throws Exception {
		InputStream is = getInputStream();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes instead of being replaced by their text.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(is));
			// normalize merges adjacent text nodes in the tree.
			doc.getDocumentElement().normalize();
			return doc;
		} finally {
			is.close();
		}
	}

	/**
	 * The XML feed as the JSON object of its root element.
	 */
	protected JSONObject getXMLData() throws Exception {
		return toJSONObject(getDocument().getDocumentElement());
	}

	/**
	 * One child element per key. Array keys give a JSONArray of their items, elements with child
	 * elements give objects and the others their text (empty elements "", as the JSON form sends).
	 */
	protected static JSONObject toJSONObject(Element element) throws Exception {
		JSONObject obj = new JSONObject();
		// Only element children count; text, comments and attributes of this element are ignored.
		// A repeated child name replaces the earlier value.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				obj.put(n.getNodeName(), toJSONValue((Element) n));
			}
		}
		return obj;
	}

	private static Object toJSONValue(Element element) throws Exception {
		// The array check comes first, so an empty offers element gives an empty array rather than
		// "".
		if (ARRAY_ITEMS.containsKey(element.getNodeName())) {
			JSONArray array = new JSONArray();
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Children with another name are skipped, so offers keeps only offer items.
				if (n.getNodeType() == Node.ELEMENT_NODE
						&& n.getNodeName().equals(ARRAY_ITEMS.get(element.getNodeName()))) {
					array.put(toJSONValue((Element) n));
				}
			}
			return array;
		}
		// Any element child makes the value an object, and text mixed in beside it is dropped.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return toJSONObject(element);
			}
		}
		// Leaf values are always strings: id 5 becomes "5" and an empty element becomes "".
		return element.getTextContent();
	}
}

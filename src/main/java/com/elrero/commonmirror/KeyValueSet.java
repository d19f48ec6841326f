package com.elrero.commonmirror;

import com.elrero.agent.common.MiLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A set of key/value pair that store strings. Actually implemented as an array list of two-member structs, not an associative array. <br>
 * <br>
 *
 */
public class KeyValueSet {
	// storage
	private ArrayList<Pair> pairs = new ArrayList<Pair>();

	// constructors
	public KeyValueSet() {
	}

	/**
	 * Copies the pairs of toCopy into new Pair objects. A null argument gives an empty set.
	 */
	public KeyValueSet(KeyValueSet toCopy) {
		set(toCopy);
	}

	/**
	 * Returns null when the XML cannot be parsed.
	 */
	public static KeyValueSet create(String xml) {
		KeyValueSet ret = new KeyValueSet();
		if (!ret.initFromXML(xml))
			ret = null;
		return ret;

	}

	/**
	 * Returns null when the JSON cannot be parsed.
	 */
	public static KeyValueSet createFromJson(String json) {
		KeyValueSet ret = new KeyValueSet();
		if (!ret.initFromJson(json, true))
			ret = null;
		return ret;
	}
	
	/**
	 * Arguments alternate key and value: ("a", "1", "b", "2") gives a=1 and b=2. An odd count
	 * returns null. Pairs with a null key or value are skipped, and a repeated key keeps its last
	 * value.
	 */
	public static KeyValueSet createDirect(String... keysAndValues) {
		KeyValueSet ret;
		if ((keysAndValues.length % 2) != 0)
			ret = null;
		else {
			ret = new KeyValueSet();

			int pos = 0;
			while (pos < keysAndValues.length) {
				String key = keysAndValues[pos++];
				String value = keysAndValues[pos++];
				ret.set(key, value);
			}
		}
	

		return ret;
	}
	
	// xml parsing
	// standard XML format:
	/*
	 * <root> <key>value</key> <key>value</key> ... </root>
	 */
	public boolean initFromXML(final String xml) {
		boolean success = false;
		// Clearing comes first, so a failed parse leaves the set empty.
		clear();

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed input
			try {
				// With this feature on, any DOCTYPE makes parse throw, so such input returns
				// false.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
				// parser does not support this feature
			}
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputStream in = new ByteArrayInputStream(xml.getBytes(Charset.defaultCharset().displayName()));
			Document doc = dBuilder.parse(in);

			// "*" lists every element in document order, the root and nested ones included, so the
			// tree is flattened and a repeated tag overwrites the earlier value. An empty element
			// gives "". An element whose first child is another element has a null node value and
			// is skipped. The root is stored too when its first child is text, such as whitespace.
			NodeList nl = doc.getElementsByTagName("*");
			if (nl != null) {
				if (nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						Element el = (Element) nl.item(i);
						if (el != null) {
	
							String name = el.getTagName();
							if (name != null) {
								Node firstChild = el.getFirstChild();
								String value = "";
								if (firstChild != null) {
									value = firstChild.getNodeValue();
								}
								if (value != null) {
									set(name, value);
								}
							}
						}
					}
				}
			}

			success = true;
		} catch (ParserConfigurationException pce) {
		} catch (SAXException se) {
		} catch (IOException ioe) {
		}

		return success;
	}

	/**
	 * Each key becomes a child element of root, in insertion order. A key that is not a valid XML
	 * name makes createElement throw DOMException out of this method. Returns null if the builder
	 * or the serialisation fails.
	 */
	public String toXML(final String root) {
		String ret = null;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			Element rootElement = doc.createElement(root);
			doc.appendChild(rootElement);

			for (int i = 0; i < pairs.size(); i++) {
				Pair pair = pairs.get(i);
				Element toAdd = doc.createElement(pair.key);
				toAdd.appendChild(doc.createTextNode(pair.value));
				rootElement.appendChild(toAdd);
			}

			ret = createXMLNoPrepend(rootElement);
		} catch (ParserConfigurationException pce) {
		}

		return ret;
	}

	// data access
	public boolean exists(final String key) {
		Pair pair = getPair(key);
		return (pair != null);
	}

	public String get(final String key) {
		Pair pair = getPair(key);
		if (pair == null)
			return null;
		else
			return pair.value;
	}

	// get the result as though it were a boolean (returns true if it's any of: "true", "on", "yes", "1")
	public boolean getBoolean(final String key) {
		// A missing key gives false. "true", "on" and "yes" match in any case, but only the exact
		// "1" counts.
		boolean ret = false;

		String val = get(key);
		if (val != null) {
			if (val.equalsIgnoreCase("true"))
				ret = true;
			else if (val.equalsIgnoreCase("on"))
				ret = true;
			else if (val.equalsIgnoreCase("yes"))
				ret = true;
			else if (val.equals("1"))
				ret = true;

		}

		return ret;
	}

	// get the result as though it were an int
	public int getInt(final String key, int defaultValue) {
		int ret = defaultValue;

		String raw = get(key);
		if (raw != null) {
			try {
				// Non-numeric or out-of-range text, e.g. "2147483648", leaves defaultValue.
				ret = Integer.parseInt(raw);
			} catch (NumberFormatException nfe) {
				// use the default
			}
		}

		return ret;
	}

	// get the result as though it were a long
	public long getLong(final String key, long defaultValue) {
		long ret = defaultValue;

		String raw = get(key);
		if (raw != null) {
			try {
				ret = Long.parseLong(raw);
			} catch (NumberFormatException nfe) {
				// use the default
			}
		}

		return ret;
	}

	// setting is equivalent to erase&add
	public void set(final String key, final String value) {
		// A null key or value is ignored. An existing key keeps its position and takes the new
		// value, so keys stay unique and in first-insertion order.
		if ((key != null) && (value != null)) {
			Pair pair = getPair(key);
			if (pair != null)
				pair.value = value; // just write over it
			else {
				Pair toAdd = new Pair(key, value);
				pairs.add(toAdd);
			}
		}
	}

	public void set(final String key, final int value) {
		set(key, "" + value);
	}

	public void set(final String key, final long value) {
		set(key, "" + value);
	}

	/**
	 * Stores "true" or "false", which getBoolean reads back as expected.
	 */
	public void set(final String key, final boolean value) {
		set(key, "" + value);
	}

	// clear and copy
	public void set(final KeyValueSet in) {
		clear();
		merge(in);
	}

	// just merge, don't clear
	// if both sets have the same keys, the one provided in the parameter wins
	public void merge(final KeyValueSet in) {
		// A null argument does nothing.
		if (in != null) {
			for (int i = 0; i < in.pairs.size(); i++) {
				Pair pair = in.pairs.get(i);
				set(pair.key, pair.value);
			}
		}
	}

	// erasing is stoopid simple
	public void remove(final String key) {
		Pair pair = getPair(key);
		if (pair != null) {
			pairs.remove(pair);
		}
	}

	// list keys
	public String[] getKeys() {
		String[] ret = new String[pairs.size()];

		for (int i = 0; i < pairs.size(); i++) {
			Pair pair = pairs.get(i);
			ret[i] = pair.key;
		}

		return ret;
	}

	// clear
	public void clear() {
		pairs.clear();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("KEYSET:\n");
		String keys[] = getKeys();
		for (int i = 0; i < keys.length; i++) {
			buffer.append(keys[i] + ": " + get(keys[i]) + "\n");
		}
		return buffer.toString();
	}

	// json
	public String toJson() {
		// All JSON values come out as strings, even those stored by set(int). Returns null if put
		// fails.
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < pairs.size(); i++) {
				Pair pair = pairs.get(i);
				obj.put(pair.key, pair.value);
			}
		} catch (Exception e) {
			return null;
		}
		return obj.toString();
	}

	// required check
	// returns null if all parameters are present; returns a comma-delimited list of missing parameter otherwise
	public String require(String... requirements) {
		// For example, with only "b" present, require("a", "b", "c") returns "a, c". A null array
		// or no arguments returns null.
		String ret = null;
		StringBuffer missing = new StringBuffer();

		if (requirements != null) {
			for (int i = 0; i < requirements.length; i++) {
				if (getPair(requirements[i]) == null) {
					if (missing.length() != 0)
						missing.append(", ");
					missing.append(requirements[i]);
				}
			}

			if (missing.length() != 0)
				ret = missing.toString();
		}

		return ret;
	}

	// private methods

	// get a pair, given a key
	private Pair getPair(final String key) {
		// Lookup is a linear scan, so its cost grows with the number of pairs.
		Pair ret = null;
		if (key != null) {
			// iterate on the list until we find the required key
			for (int i = 0; i < pairs.size(); i++) {
				Pair pair = pairs.get(i);
				if (pair.key.equals(key)) {
					ret = pair;
					break;
				}
			}

		}
		return ret;
	}

	// centralized xml creation, without the prepended <?xml> tag on it
	private String createXMLNoPrepend(Element root) {
		String ret = createXML(root);

		if (ret != null) {
			// remove the <?xml> from the heading, if it exists
			if (ret.startsWith("<?")) {
				int xmlTagEndIdx = ret.indexOf("?>");
				if (xmlTagEndIdx != -1) {
					ret = ret.substring(xmlTagEndIdx + 2);
				}
			}
		}

		return ret;
	}

	// inner structures
	private static class Pair {
		public String key;
		public String value;

		public Pair(final String key, final String value) {
			this.key = key;
			this.value = value;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean initFromJson(String jsonStr, boolean clear) {
		if (clear)
			clear();

		try {
			// Keys of nested objects go into this same set with no prefix, so equal inner and
			// outer keys overwrite each other. The recursive call passes false so pairs already
			// set are kept. Arrays, numbers and other non-object values are stored as their string
			// form. A parse error returns false, but pairs set before it remain.
			JSONObject obj = new JSONObject(jsonStr);
			Iterator iter = obj.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (obj.optJSONObject(key) != null) {
					initFromJson(obj.optString(key), false);
				} else {
					set(key, obj.optString(key));
				}
			}
		} catch (Exception e) {
			MiLog.e("initFromJson", e.getMessage());
			return false;
		}

		return true;
	}

	private String createXML(Element root) {
		String ret = null;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			// adoptNode moves root out of the document toXML built, rather than copying it.
			Node importedNode = doc.adoptNode(root);
			doc.appendChild(importedNode);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(baos);
			transformer.transform(source, result);
			// Any failure in building or transforming yields null.
			ret = new String(baos.toByteArray(), Charset.defaultCharset().displayName());

		} catch (ParserConfigurationException pce) {
		} catch (TransformerConfigurationException tce) {
		} catch (TransformerException te) {
		} catch (UnsupportedEncodingException uee) {
		} catch (DOMException de) {
		}

		return ret;
	}
}

/*
 * Decides whether a device, described through an IInfoProvider, fits a named topic, using rules
 * read from an XML resource that sits beside this class. Loading builds a tree in which each topic
 * holds devices in document order, each device holds one match item, and 'and' and 'or' items hold
 * further items built by createMatch. isMatching looks up the topic and asks it for the first
 * device whose item, after optional negation, evaluates true against the provider. The tree is
 * filled only during construction and is read afterwards.
 */
package com.galvedor.selector;

import com.galvedor.ILog;
import com.galvedor.XMLUtilities;
import com.galvedor.util.WindowsLikeFilenameFilter;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DeviceMatcher
{
	private static DeviceMatcher instance;

	/**
	 * Lazily creates the shared instance; synchronized so concurrent first calls build only one.
	 */
	public static synchronized DeviceMatcher getInstance() {
		if (instance == null) {
			instance = new DeviceMatcher();
		}
		return instance;
	}
	
	private final HashMap<String, Topic> topics = new HashMap<>();

	public DeviceMatcher()
	{
		Class c = getClass();
		// The resource path is the class name with dots turned into slashes plus ".xml", so
		// com/galvedor/selector/DeviceMatcher.xml, found through the class loader.
		URL url = c.getClassLoader().getResource(c.getName().replace('.', '/')+".xml");
		try {
			loadTopics(url);
		}
		catch (Exception e) {
			ILog.SEVERE(c, "Failed loading DeviceMatcher.xml file "+url, e);
		}
	}

	private void loadTopics(URL url) throws IOException, SAXException
	{
		Document doc = XMLUtilities.loadXMLDocument(url);
		// Only element children of the root are read, since the instanceof check skips text and
		// comment nodes; the root's own name is not checked.
		Node n = doc.getDocumentElement().getFirstChild();
		while (n != null) {
			if (n instanceof Element) {
				Element elem = (Element) n;
				String name = elem.getNodeName();
				if (!name.equals("topic")) throw new IOException("Unknown element '"+name+"', expected 'topic'");
				Topic topic = new Topic(elem);
				// A later topic with the same name replaces the earlier one in the map.
				topics.put(topic.name, topic);
			}
			n = n.getNextSibling();
		}
	}

	public boolean hasTopic(String name) {
		return topics.containsKey(name);
	}
	
	public boolean isMatching(String topicName, IInfoProvider provider) {
		Topic topic = topics.get(topicName);
		if (topic == null) {
			ILog.SEVERE(getClass(), "Device Topic match '" + topicName + "' not found");
			return false;
		}
		// Only whether some device matched is reported, not which one.
		return (topic.match(provider) != null);
	}
	
	/**
	 * Maps an element name to its match item class; 'and' and 'or' call back here for each child,
	 * so nesting goes as deep as the XML does.
	 */
	private static MatchItem createMatch(Element elem) throws IOException
	{
		String name = elem.getNodeName();
		switch (name) {
			case "value":
				return new MatchValue(elem);
			case "string":
				return new MatchString(elem);
			case "and":
				return new MatchAnd(elem);
			case "or":
				return new MatchOr(elem);
		}
		throw new IOException("Unknown match item element '"+name+"', expected 'value', 'string', 'and' or 'or'");
	}

// Device Topic

	private static class Topic {
		private final String name;
		private final ArrayList<Device2> devices = new ArrayList<>();

		private Topic(Element elem) throws IOException {
			name = elem.getAttribute("name");
			// getAttribute returns an empty string when the attribute is absent, so an empty check
			// catches a missing name.
			if (name.isEmpty()) throw new IOException("Missing name for 'topic' element");
			Node n = elem.getFirstChild();
			while (n != null) {
				if (n instanceof Element) {
					Element e = (Element) n;
					String s = e.getNodeName();
					if (!s.equals("device")) throw new IOException("Unknown element '"+s+"', expected 'device'");
					devices.add(new Device2(e));
				}
				n = n.getNextSibling();
			}
		}
		
		/**
		 * Devices are tried in document order and the first hit wins; a topic with no devices
		 * returns null.
		 */
		private Device2 match(IInfoProvider provider) {
			for (Device2 device : devices) {
				if (device.matchItem.matches(provider)) return device;
			}
			return null;
		}
	}

	private static class Device2 {
		private final String name;
		private final MatchItem matchItem;

		private Device2(Element elem) throws IOException {
			name = elem.getAttribute("name");
			if (name.isEmpty()) throw new IOException("Missing name for 'device' element");
			// Only the first element child becomes the match item and later ones are ignored. With
			// no element child, elem still refers to the device element, so createMatch throws for
			// the name 'device'.
			Node n = elem.getFirstChild();
			while (n != null) {
				if (n instanceof Element) {
					elem = (Element) n;
					break;
				}
				n = n.getNextSibling();
			}
			matchItem = createMatch(elem);
		}
	}

// MatchItem

	private static abstract class MatchItem {
		private boolean negate;
		private MatchItem(Element elem) {
			// parseBoolean gives true only for "true" in any letter case; a missing attribute
			// gives false.
			negate = Boolean.parseBoolean(elem.getAttribute("negate"));
		}
		private MatchItem() {}

		/**
		 * Negation is applied after evaluate, so it also flips whole 'and' and 'or' groups.
		 */
		boolean matches(IInfoProvider provider) {
			boolean b = evaluate(provider);
			return (negate ? !b : b);
		}

		abstract boolean evaluate(IInfoProvider provider);
	}

	private static class MatchString extends MatchItem {
		private final String key;
		private String pattern;
		private final boolean caseSensitive;
		/**
		 * Set from the type attribute: 0 equals, 1 in, 2 wild, 3 regexp. A missing type is an
		 * empty string and reaches the default branch, so type is required.
		 */
		private int matchType;
		private Pattern regex;
		
		private MatchString(Element elem) throws IOException {
			super(elem);
			key = elem.getAttribute("id");
			if (key.isEmpty()) throw new IOException("MatchString: missing 'id' attribute");
			pattern = elem.getAttribute("match");
			if (pattern.isEmpty()) throw new IOException("MatchString: missing 'match' attribute");
			caseSensitive = !"false".equals(elem.getAttribute("case"));
			String type = elem.getAttribute("type");
			switch (type) {
				case "equals" :
					matchType = 0;
					break;
				case "in":
					matchType = 1;
					if (caseSensitive) pattern = pattern.toLowerCase();
					break;
				case "wild":
					matchType = 2;
					break;
				case "regexp":
					matchType = 3;
					try {
						regex = Pattern.compile(pattern, (caseSensitive ? Pattern.CASE_INSENSITIVE : 0));
					}
					catch (Exception e) {
						throw new IOException("MatchString: RegExp pattern error, pattern = "+pattern, e);
					}
					break;
				default:
					throw new IOException("MatchString: unknown 'type' attribute: "+type);
			}
		}

		@Override
		boolean evaluate(IInfoProvider provider) {
			String s = provider.getString(key);
			// A key the provider has no string for makes this item false before any negation is
			// applied.
			if (s == null) return false;
			switch (matchType) {
				case 0 : return (caseSensitive) ? s.equalsIgnoreCase(pattern) : s.equals(pattern);
				case 1 : return (caseSensitive) ? s.toLowerCase().indexOf(pattern) >= 0 : s.indexOf(pattern) >= 0;
				case 2 : return WindowsLikeFilenameFilter.isMatching(s, pattern, caseSensitive, false);
				case 3 : return regex.matcher(s).matches();
			}
			return false;
		}
	}

	private static class MatchValue extends MatchItem {
		private final String key;
		private final Double min;
		private final Double max;
		
		private MatchValue(Element elem) throws IOException {
			super(elem);
			key = elem.getAttribute("id");
			if (key.isEmpty()) throw new IOException("MatchValue: missing 'id' attribute");
			Double d = null;
			String s = elem.getAttribute("min");
			if (!s.isEmpty()) {
				try {
					d = Double.valueOf(s);
				}
				catch (NumberFormatException e) {
					throw new IOException("MatchValue: invalid 'min' value: "+s, e);
				}
			}
			min = d;
			d = null;
			s = elem.getAttribute("max");
			if (!s.isEmpty()) {
				try {
					d = Double.valueOf(s);
				}
				catch (NumberFormatException e) {
					throw new IOException("MatchValue: invalid 'max' value: "+s, e);
				}
			}
			max = d;
			// At least one bound is required; either bound alone leaves the other side open.
			if ((min == null) && (max == null)) throw new IOException("MatchValue: missing 'min' and 'max' attributes");
		}

		@Override
		boolean evaluate(IInfoProvider provider) {
			try {
				double value = provider.getValue(key);
				if ((min != null) && (value < min)) return false;
				// Bounds are inclusive: with min 2 and max 5, a value of 5 passes and 5.1 fails;
				// with only min 2, any value from 2 up passes.
				return !((max != null) && (value > max));
			}
			catch (Exception e) {}
			return false;
		}
	}

	private static class MatchAnd extends MatchItem {
		private final ArrayList<MatchItem> items = new ArrayList<>();

		private MatchAnd(Element elem) throws IOException {
			super(elem);
			Node n = elem.getFirstChild();
			while (n != null) {
				if (n instanceof Element) {
					items.add(createMatch((Element) n));
				}
				n = n.getNextSibling();
			}
		}

		@Override
		boolean evaluate(IInfoProvider provider) {
			// Stops at the first false item; an empty group stays true.
			boolean result = true;
			for (MatchItem item : items) {
				result = result && item.matches(provider);
				if (!result) break;
			}
			return result;
		}
	}

	private static class MatchOr extends MatchItem {
		private final ArrayList<MatchItem> items = new ArrayList<>();

		private MatchOr(Element elem) throws IOException {
			super(elem);
			Node n = elem.getFirstChild();
			while (n != null) {
				if (n instanceof Element) {
					items.add(createMatch((Element) n));
				}
				n = n.getNextSibling();
			}
		}

		@Override
		boolean evaluate(IInfoProvider provider) {
			// An empty group counts as true, while a non-empty one is true only if some item
			// matches; the loop stops at the first match.
			if (items.isEmpty()) return true;
			boolean result = false;
			for (MatchItem item : items) {
				result = result || item.matches(provider);
				if (result) break;
			}
			return result;
		}
	}
}

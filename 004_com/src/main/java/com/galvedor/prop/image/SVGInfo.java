/*
 * Loads an SVG document from a file, a string or an SVGDefinition's asset URL. It checks that the
 * root is svg with usable width and height, filling a missing one from a four-part viewBox. It
 * strips the root id, metadata, comments and blank text, then wraps the result in an SVGInfo. For
 * definitions, class selectors in style elements are renamed to prefixed names, matching class
 * attributes are rewritten, and the outcome is recorded as the definition's "file" prop error.
 * Each SVGInfo keeps its DOM, intrinsic size, optional scaled size and a cached HTML serialisation
 * that setScale rebuilds; getKStringSVG renders other sizes from a clone without touching the
 * cache.
 */
package com.galvedor.prop.image;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.text.KStringHTMLImageTag;

import cz.vutbr.web.css.CSSException;
import cz.vutbr.web.css.CSSFactory;
import cz.vutbr.web.css.CombinedSelector;
import cz.vutbr.web.css.RuleBlock;
import cz.vutbr.web.css.RuleSet;
import cz.vutbr.web.css.Selector;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SVGInfo
{
	/**
	 * Created lazily by getTransformer and shared by every instance; it serialises with the HTML
	 * output method and no indentation.
	 */
	private static Transformer transformer;

	/**
	 * Static counter behind nextPrefix; the synchronized increment gives concurrent loads distinct
	 * prefixes.
	 */
	private static long idCounter;

	/**
	 * Yields "IzS1-", "IzS2-" and so on, at most one per document that has class selectors, so
	 * renamed classes from different documents get different names.
	 */
	private static synchronized String nextPrefix()
	{
		idCounter++;
		return "IzS" + idCounter + "-";
	}

	private static Transformer getTransformer() throws TransformerConfigurationException, TransformerFactoryConfigurationError
	{
		if (transformer != null)
		{
			return transformer;
		}

		Transformer trans = TransformerFactory.newInstance().newTransformer();
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		trans.setOutputProperty(OutputKeys.INDENT, "no");
		trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
		trans.setOutputProperty(OutputKeys.METHOD, "html");

		return transformer = trans;
	}

	/**
	 * No errors are collected here: both load failures and validation failures yield null with no
	 * message.
	 */
	public static SVGInfo fromDefinition(File file)
	{
		Document document;

		try
		{
			document = XMLUtilities.loadXMLDocument(file);
		}
		catch (IOException ex)
		{
			return null;
		}
		catch (SAXException ex)
		{
			return null;
		}

		return fromDocument(document, file.getAbsolutePath(), null, null, true);
	}

	/**
	 * Validation failures are rethrown as a SAXException carrying the collected message, so a
	 * non-null result is guaranteed on return.
	 */
	public static SVGInfo fromString(String svgStr) throws IOException, SAXException
	{
		StringBuilder sb = new StringBuilder();
		SVGInfo info = fromDocument(XMLUtilities.loadXMLDocument(svgStr), null, sb, null, true);
		if (info != null)
			return info;
		throw new SAXException("SVG string error: " + sb);
	}

	/**
	 * Returns null on failure. d is set to a description before each risky step, so when something
	 * throws, the catch leaves d naming that step; d is cleared only once the instance is built.
	 * When errors is given, d is appended and icon[0] gets s, the fixed value 2. Example: with
	 * width missing and viewBox "0 0 120 80", w becomes "120.0" and the attribute "120.0px".
	 */
	static SVGInfo fromDocument(Document document, // Must be SVG XML Document
			String                descr,            // Source description (file path, URL or null)
			StringBuilder         errors,           // null if errors are not collected
			int[]                 icon,             // icon[0] = Gathered Error Icon
			boolean               removeXY)         // Must remove x,y attributes
	{
		int s = 2;
		String d = null;
		SVGInfo info = null;

		Element rootElement = document.getDocumentElement();
		String name = rootElement.getTagName();
		if (!name.equals("svg"))
		{
			d = "document element is not \"svg\" but \"" + name + "\"";
		}
		else
		{
			try
			{
				d = "invalid 'viewbox' attribute value";
				String viewBox = rootElement.getAttribute("viewBox");
				boolean viewboxSet = !viewBox.isEmpty();
				String w = rootElement.getAttribute("width");
				String h = rootElement.getAttribute("height");

				if (viewboxSet && (w.isEmpty() || h.isEmpty()))
				{
					// Splits on single spaces only, so a comma-separated or multiply-spaced
					// viewBox fails the length check and leaves the size empty.
					String[] viewBoxValues = viewBox.split(" ");
					if (viewBoxValues.length == 4)
					{
						if (w.isEmpty())
						{
							// A non-numeric entry is ignored, leaving that dimension empty so the
							// "not specified" message follows.
							try
							{
								w = Double.toString(Double.parseDouble(viewBoxValues[2]));
								rootElement.setAttribute("width", w + "px");
							}
							catch (Exception e0)
							{}
						}

						if (h.isEmpty())
						{
							try
							{
								h = Double.toString(Double.parseDouble(viewBoxValues[3]));
								rootElement.setAttribute("height", h + "px");
							}
							catch (Exception e0)
							{}
						}
					}
				}

				if (w.isEmpty())
				{
					d = "width is not specified";
				}
				else if (h.isEmpty())
				{
					d = "height is not specified";
				}
				else
				{
					// One-element array lets parseLength report a non-pixel unit back; the same
					// array is passed to both calls.
					boolean[] notInPixels = new boolean[1];
					d = "invalid width";
					double dw = parseLength(w, notInPixels);
					if (dw <= 0)
						throw new Exception();
					d = "invalid height";
					double dh = parseLength(h, notInPixels);
					if (dh <= 0)
						throw new Exception();
					if (notInPixels[0])
						ILog.WARNING(SVGInfo.class, descr != null? ("SVG file \"" + descr + "\" width/height is not in 'px' (pixels): assuming pixels instead"): "SVG string width/height is not in 'px' (pixels): assuming pixels instead");

					d = "Failed cleaning up SVG";
					// Cleaning runs before construction so the first cached HTML string already
					// excludes the stripped nodes.
					cleanDocument(rootElement, removeXY);

					info = new SVGInfo(document, dw, dh, viewboxSet);
					info.refreshSVGString();
					d = null;
				}
			}
			catch (Throwable ex)
			{
				// d still describes the step that failed
			}
		}

		if (errors != null && d != null)
		{
			errors.append(d);
			if (icon != null)
				icon[0] = s;
		}

		return info;
	}

	/**
	 * Returns -1 for blank input, which the caller rejects as non-positive. A "px" suffix in any
	 * case is dropped. Otherwise the flag is set from whether the last character is neither a
	 * digit nor a dot, and trailing non-digits are cut back to the last digit. Examples: "12.5PX"
	 * gives 12.5, "3cm" gives 3 with the flag set. Input with no digit reaches parseDouble whole,
	 * which throws.
	 */
	private static double parseLength(String str, boolean[] notInPixels) throws NumberFormatException
	{
		str = str.trim();
		int z = str.length();
		if (z == 0)
			return -1;

		String lc = str.toLowerCase();
		if (!lc.endsWith("px"))
		{
			char c = str.charAt(z - 1);
			notInPixels[0] = !(c >= '0' && c <= '9') && !(c == '.');
			while (z > 0)
			{
				c = str.charAt(--z);
				if (c >= '0' && c <= '9')
				{
					str = str.substring(0, z + 1).trim();
					break;
				}
			}
		}
		else
		{
			str = str.substring(0, z - 2).trim();
		}

		return Double.parseDouble(str);
	}

	/**
	 * Returns null without recording any prop error when there is no asset reference or file URL.
	 */
	public static SVGInfo fromDefinition(SVGDefinition definition)
	{
		AssetReference assetReference = definition.getAssetReference();
		if (assetReference == null)
			return null;
		URL url = assetReference.getFileURL();
		if (url == null)
			return null;

		SVGInfo info = null;

		int s = 0;
		String d = null;

		try
		{
			Document document = XMLUtilities.loadXMLDocument(url);
			StringBuilder errors = new StringBuilder();
			final int[] icon = new int[1];
			info = fromDocument(document, url.toExternalForm(), errors, icon, definition.getBool("removeXY", true));
			s = icon[0];

			// icon[0] is non-zero only when fromDocument recorded an error, so style sheets are
			// rewritten only for documents that validated.
			if (s != 0)
			{
				d = errors.toString();
			}
			else
			{
				// Rewrites the live document after the instance cached its string; the later
				// updateFromDefinition call reaches setScale, which re-renders so the renamed
				// classes appear.
				applyStyleSheets(document, url);
			}
		}
		catch (CSSException ex)
		{
			s = 2;
			d = "Failed loading SVG file \"" + url.toExternalForm() + "\": " + ex.getMessage();
		}
		catch (IOException ex)
		{
			s = 2;
			d = "Failed loading SVG file \"" + url.toExternalForm() + "\": " + ex.getMessage();
		}
		catch (SAXException ex)
		{
			s = 2;
			d = "Failed loading SVG file \"" + url.toExternalForm() + "\": " + ex.getMessage();
		}
		catch (Throwable ex)
		{
			s = 2;
			d = "Failed loading SVG file \"" + url.toExternalForm() + "\": " + ex.getMessage();
			ILog.SEVERE(SVGInfo.class, d, ex);
		}

		// The prop error changes only when it differs from the existing one: a new or different
		// error replaces it, and success removes a stale one.
		IPropErrorItem pei = d != null? new PropErrorItem("file", d, "SVG definition", s, new String[0]): null;
		final IPropErrorItem existingPE = definition.getPropError("file");
		if (pei != null? !pei.equals(existingPE): existingPE != null)
		{
			if (pei == null)
				definition.removePropError("file");
			else
				definition.addPropError(pei);
		}

		if (info != null)
			info.updateFromDefinition(definition);
		return info;
	}

	/**
	 * The NodeList from getElementsByTagName is live, so metadata elements are removed from the
	 * last index down to keep the remaining indices valid. Only the root loses id, x and y;
	 * descendants keep theirs.
	 */
	private static void cleanDocument(Element root, boolean removeXY)
	{
		root.removeAttribute("id");
		if (removeXY)
		{
			root.removeAttribute("x");
			root.removeAttribute("y");
		}
		final NodeList nodeList = root.getElementsByTagName("metadata");
		int z = nodeList.getLength();
		while (--z >= 0)
		{
			final Node node = nodeList.item(z);
			node.getParentNode().removeChild(node);
		}

		stripWhitespaceAndComments(root);
	}

	/**
	 * The next sibling is read before removal because a removed node no longer links to its
	 * siblings. Recurses into child elements; comments and whitespace-only text nodes go, and
	 * other node types stay.
	 */
	private static void stripWhitespaceAndComments(Element root)
	{
		Node node = root.getFirstChild();
		while (node != null)
		{
			Node sibling = node.getNextSibling();

			switch (node.getNodeType())
			{
				case Node.ELEMENT_NODE:
					if (node instanceof Element)
						stripWhitespaceAndComments((Element)node);
					break;

				case Node.COMMENT_NODE:
					root.removeChild(node);
					break;

				case Node.TEXT_NODE:
					if (node.getTextContent().isBlank())
						root.removeChild(node);
					break;
			}

			node = sibling;
		}
	}

	/**
	 * prefix and classMap are shared across all style elements, so a class used in two style
	 * blocks gets one new name. The prefix is taken at most once per document, and only when a
	 * class selector is found.
	 */
	private static void applyStyleSheets(Document document, URL url) throws IOException, CSSException
	{
		Element rootElement = document.getDocumentElement();

		final NodeList nodeList = rootElement.getElementsByTagName("style");
		int z = nodeList.getLength();
		if (z == 0)
			return;

		String[] prefix = new String[1];
		final Map<String, String> classMap = new LinkedHashMap<String, String>();

		for (int i = 0; i < z; i++)
		{
			Node node = nodeList.item(i);
			rewriteStyleNode(url, node, classMap, prefix);
		}

		if (classMap.isEmpty())
			return;

		rewriteClassAttributes(rootElement, classMap);
	}

	/**
	 * The style text is reparsed with the URL as base and reprinted block by block with tabs and
	 * newlines removed. The node is rewritten only if a selector was renamed and the printed text
	 * differs.
	 */
	private static void rewriteStyleNode(URL url, Node node, final Map<String, String> classMap, String[] prefix) throws IOException, CSSException
	{
		String text = node.getTextContent();
		if (text.isEmpty())
			return;

		StringBuilder sb = null;
		boolean changed = false;

		List<RuleBlock> list = (List<RuleBlock>)(List)CSSFactory.parseString(text, url).asList();
		for (RuleBlock<?> ruleBlock : list)
		{
			if (rewriteRuleBlock(ruleBlock, classMap, prefix))
				changed = true;
			if (sb == null)
				sb = new StringBuilder();
			sb.append(ruleBlock.toString().replace("\t", "").replace("\n", ""));
		}

		if (sb != null && changed)
		{
			String newText = sb.toString();
			if (!newText.equals(text))
				node.setTextContent(newText);
		}
	}

	/**
	 * Only RuleSet blocks have their selectors renamed; other block kinds are printed back as
	 * parsed.
	 */
	private static boolean rewriteRuleBlock(RuleBlock<?> ruleBlock, final Map<String, String> classMap, String[] prefix)
	{
		final boolean[] changed = new boolean[1];

		if (ruleBlock instanceof RuleSet)
			changed[0] = rewriteRuleSet((RuleSet)ruleBlock, classMap, prefix);

		return changed[0];
	}

	/**
	 * New names are numbered from the map size: the first class seen becomes prefix plus "1", the
	 * second prefix plus "2", and a class seen again reuses its entry. Returns true whenever any
	 * class selector exists, even one already mapped.
	 */
	private static boolean rewriteRuleSet(RuleSet ruleSet, final Map<String, String> classMap, String[] prefix)
	{
		boolean changed = false;

		for (CombinedSelector cs: ruleSet.getSelectors())
		{
			for (Selector s: cs.asList())
			{
				for (Object o: s.asList())
				{
					if (o instanceof Selector.ElementClass)
					{
						Selector.ElementClass ec = (Selector.ElementClass)o;
						String clz = ec.getClassName();
						String newClz = classMap.get(clz);
						if (newClz == null)
						{
							String px = prefix[0];
							if (px == null)
								px = prefix[0] = nextPrefix();
							newClz = px + Integer.toString(classMap.size() + 1);
							classMap.put(clz, newClz);
						}
						changed = true;
						ec.setClassName(newClz);
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Walks the whole subtree. Class tokens are split on spaces, mapped where known and kept
	 * otherwise, then rejoined with single spaces. For example, with a mapped to IzS1-1, "a  b"
	 * becomes "IzS1-1 b".
	 */
	private static void rewriteClassAttributes(final Element element, final Map<String, String> classMap)
	{
		String cls = element.getAttribute("class");
		if (!cls.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			StringTokenizer st = new StringTokenizer(cls, " ");
			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				String newToken = classMap.get(token);
				if (newToken == null)
					newToken = token;
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(newToken != null? newToken: token);
			}

			String newCls = sb.toString();
			if (!newCls.equals(cls))
				element.setAttribute("class", newCls);
		}

		NodeList nodeList = element.getChildNodes();
		int z = nodeList.getLength();
		while (--z >= 0)
		{
			Node node = nodeList.item(z);
			if (node instanceof Element)
				rewriteClassAttributes((Element)node, classMap);
		}
	}

	/**
	 * Mutated by cleaning, style rewriting and updateFromDefinition; getXMLString serialises it in
	 * its current state.
	 */
	private final Document document;

	/**
	 * Intrinsic size parsed from the root attributes; fromDocument only constructs with both
	 * values positive.
	 */
	public final double width;
	public final double height;
	private final boolean viewBoxPresent;

	private String svgForHTML;

	/**
	 * Zero or negative means unscaled; getWidth and getHeight then fall back to the intrinsic
	 * size.
	 */
	private double scaledWidth;
	private double scaledHeight;
	private boolean addViewBox;

	private SVGInfo(Document document,
			double    width,
			double    height,
			boolean   viewBoxPresent)
	{
		this.document = document;
		this.width = width;
		this.height = height;
		this.viewBoxPresent = viewBoxPresent;
	}

	/**
	 * Touches the "viewbox" attribute only when the source had no viewBox. It adds "0 0 width
	 * height" when addViewBox is set and removes the attribute when it is cleared. Then applies cx
	 * and cy as the scale, which also refreshes the cached string.
	 */
	public void updateFromDefinition(SVGDefinition definition)
	{
		if (!viewBoxPresent)
		{
			this.addViewBox = definition.getBool("addViewBox");

			Element rootElement = document.getDocumentElement();
			boolean viewboxSet = !rootElement.getAttribute("viewbox").isEmpty();

			if (viewboxSet != addViewBox)
			{
				if (viewboxSet)
					rootElement.removeAttribute("viewbox");
				else
					rootElement.setAttribute("viewbox", "0 0 " + Utilities.getShortestDouble(width) + " " + Utilities.getShortestDouble(height));
			}
		}

		setScale(definition.getInt("cx"), definition.getInt("cy"));
	}

	/**
	 * A non-positive delta is derived from the other to keep the aspect ratio: with a 200×100
	 * intrinsic size, setScale(0, 50) gives 100×50. If both deltas are non-positive, the scale is
	 * effectively cleared.
	 */
	public void setScale(int widthDelta, int heightDelta)
	{
		double w = widthDelta;
		double h = heightDelta;

		if (widthDelta > 0 || heightDelta > 0)
		{
			if (widthDelta <= 0 && heightDelta > 0)
				w = width * h / height;
			if (heightDelta <= 0 && widthDelta > 0)
				h = height * w / width;
		}

		scaledWidth = w;
		scaledHeight = h;

		refreshSVGString();
	}

	/**
	 * Returns null when serialisation fails.
	 */
	public String getXMLString()
	{
		try
		{
			return XMLUtilities.getXMLDocument(document);
		}
		catch (TransformerException ex)
		{
			return null;
		}
	}

	private void refreshSVGString()
	{
		svgForHTML = buildSVGString(getWidth(), getHeight());
	}

	/**
	 * Works on a deep clone so per-size renders never change the stored document's width and
	 * height. Returns fallback markup if the transformation fails.
	 */
	private String buildSVGString(double w, double h)
	{
		Element clone = (Element)document.getDocumentElement().cloneNode(true);

		clone.setAttribute("width", Utilities.getShortestDouble(w) + "px");
		clone.setAttribute("height", Utilities.getShortestDouble(h) + "px");

		try
		{
			StringWriter sw = new StringWriter();
			getTransformer().transform(new DOMSource(clone), new StreamResult(sw));
			return sw.toString();
		}
		catch (TransformerException ex)
		{
			ILog.SEVERE(this.getClass(), "Failed SVG string transformation", ex);
		}

		return "<em>SVG failed</em>";
	}

	public double getWidth()
	{
		return scaledWidth > 0? scaledWidth: width;
	}

	public double getHeight()
	{
		return scaledHeight > 0? scaledHeight: height;
	}

	public String getSVGForHTML()
	{
		return svgForHTML;
	}

	public boolean hasViewBox()
	{
		return viewBoxPresent;
	}

	/**
	 * Width and height attributes that are missing or unparseable count as 0. If neither attribute
	 * exists, the cached string is returned unchanged.
	 */
	public String getKStringSVG(KStringHTMLImageTag kStringImageTag)
	{
		String altSVG = svgForHTML;

		String ws = kStringImageTag.getAttribute("width");
		String hs = kStringImageTag.getAttribute("height");
		if (ws != null || hs != null)
		{
			double w = 0;
			if (ws != null)
			{
				try
				{
					w = Double.parseDouble(ws);
				}
				catch (NumberFormatException ex)
				{}
			}

			double h = 0;
			if (hs != null)
			{
				try
				{
					h = Double.parseDouble(hs);
				}
				catch (NumberFormatException ex)
				{}
			}

			altSVG = getKStringSVG(w, h);
		}

		return altSVG != null? altSVG: "<em>SVG failed</em>";
	}

	/**
	 * A non-positive value is derived from the other by the intrinsic ratio: 200×100 with w=50
	 * renders at 50×25. With both non-positive, the cached string is returned; the cache is never
	 * replaced here.
	 */
	public String getKStringSVG(double w, double h)
	{
		String altSVG = svgForHTML;

		if (w > 0 || h > 0)
		{
			if (w <= 0 || h <= 0)
			{
				if (h > 0)
					w = width * h / height;
				else
					h = height * w / width;
			}

			altSVG = buildSVGString(w, h);
		}

		return altSVG != null? altSVG: "<em>SVG failed</em>";
	}
}

/*
 * Holds a text as PLAIN or HTML, parsed from a source string into a tag-free text plus an array of
 * tags, each anchored at a character position in that text. The main constructor sends PLAIN input
 * with tag processing to parsePLAINTags ("{name=value}" tags, "{{" escape), and HTML input to
 * parseHTML, which uses parseTag and parseAttributeValue. The mark...Range methods and
 * reportParseError are hooks a subclass can override. Output methods rebuild a string by inserting
 * '\0' marks at tag positions, escaping the text around them, then replacing the marks from right
 * to left with each tag's raw, resolved or editor text. format substitutes printf-style or "{n}"
 * parameters, wrapping them in delimiter characters so HTML output can escape the substituted
 * values.
 */
package com.galvedor.text;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.event.GEvent;
import com.galvedor.event.RefreshEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.TextTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Ordering by compareTo uses the kept source strings when both sides have one, otherwise the raw
 * strings; clone copies the tag array and each tag.
 */
public class KString implements Cloneable, Comparable<KString>
{
	/**
	 * PLAIN texts hold tags only when tag processing is requested and the input has tags; HTML
	 * input is always parsed as markup.
	 */
	public static enum Type
	{
		PLAIN, HTML
	}

	/**
	 * Shared zero-length array that the main constructor leaves in place when parsing finds no
	 * tags, so tags is never null after that constructor.
	 */
	private static final KStringTag<?>[] EMPTY_TAGS = new KStringTag<?>[0];

	/**
	 * PLAIN with null tags and usesTags false, so every output method takes its early return and
	 * never reads tags.
	 */
	public static final KString EMPTY = new KString(Type.PLAIN);
	/**
	 * Empty HTML text with an empty tag array; usesTags is true here even though there are no
	 * tags.
	 */
	public static final KString DEFAULT = new KString(Type.HTML);

	/**
	 * Upper-case tag names in index order (HTML names, then IFRAME and SCRIPT, then the SVG
	 * names); TAG_INDEX_MAP maps a name to a position in this array, and a tag's ordinal is such a
	 * position.
	 */
	static final String[] TAG_NAMES;

	/**
	 * Upper-case names accepted by the HTML parser; their order here fixes the first block of tag
	 * indices.
	 */
	private static final String[] HTML_TAG_NAMES =
	{
			"B", "I", "U", "EM", "STRONG", //
			"BR", "P", "CODE", "PRE", "SPAN", //
			"FONT", "A", "IMG", "IZ", "SUP", //
			"SUB", "TT", "STRIKE", "S", "HR", //
			"DIV", "BDO", "INS", "DEL", "UL", //
			"OL", "LI", "DL", "DT", "DD", //
			"TABLE", "CAPTION", "COL", "COLGROUP", "THEAD", //
			"TFOOT", "TBODY", "TR", "TH", "TD", //
			"H1", "H2", "H3", "H4", "H5", //
			"H6", "CITE", "DFN", "SAMP", "KBD", //
			"VAR", "ABBR", "ACRONYM", "Q", "BLOCKQUOTE", //
			"BIG", "SMALL", "ADDRESS", "AREA", "ARTICLE", //
			"ASIDE", "AUDIO", "CITE", "DATA", "DETAILS", //
			"SUMMARY", "FIGCAPTION", "FIGURE", "FOOTER", "HEADER", //
			"MAIN", "MARK", "METER", "NAV", "PICTURE", //
			"SOURCE", "PROGRESS", "SECTION", "TIME", "VIDEO", //
			"TRACK", "WBR" //
	};

	/**
	 * SVG element names in their own case; the static initializer upper-cases them both for
	 * SVG_TAG_NAME_SET and for the tag index table.
	 */
	private static final String[] SVG_TAG_NAMES =
	{
			"animate", "animateColor", "animateMotion", "animateTransform", "discard", "mpath", "set", // Animation elements
			"circle", "ellipse", "line", "polygon", "polyline", "rect", // Basic shapes
			"a", "defs", "g", "marker", "mask", "missing-glyph", "pattern", "svg", // Container elements
			"switch", "symbol", "unknown", // Container elements
			"desc", "metadata", "title", // Descriptive elements
			"feBlend", "feColorMatrix", "feComponentTransfer", "feComposite", "feConvolveMatrix", "feDiffuseLighting", // Filter primitive elements
			"feDisplacementMap", "feDropShadow", "feFlood", "feFuncA", "feFuncB", "feFuncG", "feFuncR", // Filter primitive elements
			"feGaussianBlur", "feImage", "feMerge", "feMergeNode", "feMorphology", "feOffset", // Filter primitive elements
			"feSpecularLighting", "feTile", "feTurbulence", // Filter primitive elements
			"font", "font-face", "font-face-format", "font-face-name", "font-face-src", "font-face-uri", // Font elements
			"hkern", "vkern", // Font elements
			"linearGradient", "meshgradient", "radialGradient", "stop", // Gradient elements
			"circle", "ellipse", "image", "line", "mesh", "path", "polygon", "polyline", "rect", "text", "use", // Graphics elements
			"audio", "image", "mesh", "use", "video", //
			"audio", "canvas", "video", //
			"feDistantLight", "fePointLight", "feSpotLight", // Light source elements
			"clipPath", "defs", "hatch", "linearGradient", "marker", "mask", "meshgradient", "metadata", // Structural elements
			"pattern", "radialGradient", "style", "symbol", "title", // Structural elements
			"hatch", "linearGradient", "meshgradient", "pattern", "radialGradient", "solidcolor", //
			"a", "audio", "canvas", "circle", "ellipse", "foreignObject", "g", "image", "line", "mesh", "path", "polygon", "polyline", "rect", "svg", "switch", //
			"symbol", "text", "textPath", "tspan", "unknown", "use", "video", //
			"circle", "ellipse", "line", "mesh", "path", "polygon", "polyline", "rect", "defs", "g", "svg", "symbol", "use", //
			"altGlyph", "altGlyphDef", "altGlyphItem", "glyph", "glyphRef", "textPath", "text", "tref", "tspan", // Text
			"altGlyph", "textPath", "tref", "tspan", // Text
			"clipPath", "color-profile", "cursor", "filter", "foreignObject", "hatchpath", "meshpatch", "meshrow", "style", "view" //
	};

	/**
	 * Index of "BR", read from TAG_INDEX_MAP after the table is filled; package-visible.
	 */
	final static int BR_TAG_INDEX;
	/**
	 * parseHTML compares each new tag's ordinal with this index to switch white space preservation
	 * on and off.
	 */
	private final static int PRE_TAG_INDEX;

	/**
	 * Upper-cased SVG names; isSvgTag checks membership, which decides whether "/>" marks a tag as
	 * self-closed.
	 */
	private final static HashSet<String> SVG_TAG_NAME_SET = new HashSet<String>();

	/**
	 * Upper-case tag name to index; getTagIndex treats a name missing here as an unknown tag.
	 */
	private final static HashMap<String, Integer> TAG_INDEX_MAP;

	/**
	 * Group 1 matches a printf-style specifier: '%', optional argument index "n$", flags, width,
	 * precision, optional t/T and a conversion letter or '%'. The alternative matches "{digits}".
	 * Examples: "%1$-5.2f" splits into "1$", "-", "5", ".2", "f"; "{3}" and "{}" match the brace
	 * alternative.
	 */
	private final static Pattern PARAMETER_PATTERN = Pattern.compile("(%(\\d+\\$)?([-#+ 0,(\\<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%]))|([{]\\d*})");

	/**
	 * Order matters: the HTML names take the lowest indices, then IFRAME and SCRIPT, then the SVG
	 * names. BR and PRE are looked up only after the map is complete.
	 */
	static
	{
		ArrayList<String> htmlTagNameList = new ArrayList<String>();
		String htmlTagName;
		// Each name added to the list is put into the map with the list position it occupies, so
		// map values and array positions agree.
		int tagIndex = 0;
		TAG_INDEX_MAP = new HashMap<String, Integer>();
		for (String tagName : HTML_TAG_NAMES)
		{
			if (htmlTagNameList.add(tagName))
			{
				TAG_INDEX_MAP.put(tagName, tagIndex++);
			}
		}
		// IFRAME and SCRIPT are appended after the HTML table and take the next two indices.
		if (htmlTagNameList.add(htmlTagName = "IFRAME"))
		{
			TAG_INDEX_MAP.put(htmlTagName, tagIndex++);
		}
		if (htmlTagNameList.add(htmlTagName = "SCRIPT"))
		{
			TAG_INDEX_MAP.put(htmlTagName, tagIndex++);
		}

		// SVG tag names are stored in upper case, as the HTML tag names.
		String svgTagName;
		for (String tagName : SVG_TAG_NAMES)
		{
			// Upper-casing lets a lookup with the parser's upper-cased tag name match, e.g.
			// "feBlend" is stored as "FEBLEND".
			SVG_TAG_NAME_SET.add(svgTagName = tagName.toUpperCase());
			if (htmlTagNameList.add(svgTagName))
			{
				TAG_INDEX_MAP.put(svgTagName, tagIndex++);
			}
		}
		// Fixed array form of the list; its positions are the indices held in TAG_INDEX_MAP.
		TAG_NAMES = htmlTagNameList.toArray(new String[htmlTagNameList.size()]);
		// Both names are in HTML_TAG_NAMES; a missing entry would make get return null and fail
		// class initialization with a NullPointerException on unboxing.
		BR_TAG_INDEX = TAG_INDEX_MAP.get("BR");
		PRE_TAG_INDEX = TAG_INDEX_MAP.get("PRE");
	}

	/**
	 * Builds with tag processing off. A KStringException here is treated as impossible and
	 * rethrown as InternalError, so callers need no checked-exception handling.
	 */
	public static PlainKString newPlainKString(String text)
	{
		try
		{
			return new PlainKString(text, false);
		}
		catch (KStringException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * A mixed-case name such as "circle" returns false; callers upper-case first.
	 */
	private static boolean isSvgTag(String tagName)
	{
		// Expects an upper case tag name.
		return SVG_TAG_NAME_SET.contains(tagName);
	}

	/**
	 * parseTag reports "</BR>" and "</IZ>" as errors even though both names are known tags.
	 */
	private final static String[] FORBIDDEN_CLOSING_TAGS =
	{ "BR", "IZ" };

	// The only "on..." attributes that are accepted in HTML tags
	private final static Set<String> FORBIDDEN_ATTRIBUTES = Set.of("onclick", "ondblclick");

	/**
	 * Exact, case-sensitive match; parseTag lower-cases attribute names first. It reports an
	 * "on..." attribute only when this returns false, so onclick and ondblclick pass.
	 */
	static boolean isForbiddenAttribute(String attribute)
	{
		return FORBIDDEN_ATTRIBUTES.contains(attribute);
	}

	/**
	 * Returns the table index. reportParseError throws in this class, so markErrorRange and the -1
	 * result are reached only when a subclass overrides reportParseError to go on parsing; callers
	 * then treat a negative index as an unknown tag.
	 */
	private int getTagIndex(String tagName, String inputString, int errorPos) throws KStringParseException
	{
		Integer tagIndex = TAG_INDEX_MAP.get(tagName);
		if (tagIndex != null)
		{
			return tagIndex.intValue();
		}
		reportParseError("unknown or unsupported tag: '" + tagName + "'", inputString, errorPos);
		markErrorRange(errorPos, tagName.length());
		return -1;
	}

	/**
	 * Reads the DOM attributes written by toElement. A missing "value" returns null. "type" must
	 * be exactly "HTML" or "PLAIN", and "tags" must be "true"/"1" or "false"/"0" (true and false
	 * in any case). Anything else, including an absent attribute (DOM gives ""), throws. HTML
	 * builds a KString and PLAIN builds a PlainKString.
	 */
	public static KString createKString(Element e) throws KStringException
	{
		String value = GProp.getAttribute(e, "value");
		if (value == null)
		{
			return null;
		}
		String typeS = e.getAttribute("type");
		Type type;
		if (Type.HTML.toString().equals(typeS))
		{
			type = Type.HTML;
		}
		else if (Type.PLAIN.toString().equals(typeS))
		{
			type = Type.PLAIN;
		}
		else
		{
			throw new KStringException("Invalid \"type\" attribute (" + typeS + ") in: " + value);
		}
		boolean useTags;
		String useTagsS = e.getAttribute("tags");
		if (Boolean.parseBoolean(useTagsS) || "1".equals(useTagsS))
		{
			useTags = true;
		}
		else if ("false".equalsIgnoreCase(useTagsS) || "0".equals(useTagsS))
		{
			useTags = false;
		}
		else
		{
			throw new KStringException("Invalid \"tags\" attribute: " + useTagsS);
		}
		return type.equals(Type.HTML) ? new KString(type, value, useTags) : new PlainKString(value, useTags);
	}

	/**
	 * Writes the attributes createKString reads. The kept source (designer mode only) is used as
	 * is; otherwise the text is rebuilt in the raw syntax of its type. "tags" is written as "true"
	 * or "false", which createKString accepts.
	 */
	public void toElement(Element e)
	{
		String inputString = source;
		if (inputString == null)
		{
			inputString = ((type == Type.HTML) ? getRawHTMLString() : getRawPLAINString());
		}
		e.setAttribute("value", inputString);
		e.setAttribute("type", type.toString());
		e.setAttribute("tags", Boolean.toString(usesTags));
	}

	/**
	 * Parses as HTML with forEditor set. That flag is passed to every tag created, and it makes
	 * parseTag look up an "INPUT" tag with attributes under "IZ".
	 */
	public static KString createKStringForEditor(String inputText, boolean useTags) throws KStringException
	{
		return new KString(Type.HTML, inputText, useTags, true, null);
	}

	/**
	 * Only for the EMPTY and DEFAULT constants: no parsing. PLAIN gets null tags and usesTags
	 * false; HTML gets an empty array and usesTags true.
	 */
	private KString(Type type)
	{
		this.type = type;
		this.text = "";
		this.usesTags = (type == Type.HTML);
		this.tags = (type == Type.PLAIN) ? null : new KStringTag<?>[0];
	}

	/**
	 * Tag processing is on by default.
	 */
	public KString(Type type, String inputText) throws KStringException
	{
		this(type, inputText, true, false, null);
	}

	public KString(Type type, String inputText, boolean useTags) throws KStringException
	{
		this(type, inputText, useTags, false, null);
	}

	/**
	 * validateStyleRanges runs first, before any parsing. PLAIN input without tag processing is
	 * kept verbatim and marked as a single text range. PLAIN input with tag processing goes to
	 * parsePLAINTags, and HTML input always goes to parseHTML, whatever useTags says. An
	 * IllegalArgumentException raised during parsing is rethrown as KStringException with the
	 * input.
	 */
	KString(Type type, String inputText, boolean useTags, boolean forEditor, ArrayList<KStringStyleRange> styleRanges) throws KStringException
	{
		if (type == null)
		{
			throw new IllegalArgumentException("type = null");
		}
		else if (inputText == null)
		{
			throw new IllegalArgumentException("inputString = null");
		}
		validateStyleRanges(styleRanges, inputText);

		KStringTag<?>[] kstringTags = EMPTY_TAGS;
		String text;
		if (type == Type.PLAIN)
		{
			if (!useTags)
			{
				text = inputText;
				markTextRange(0, inputText.length());
			}
			else
			{
				try
				{
					int l = inputText.length();
					StringBuilder textBuilder = new StringBuilder(l);
					ArrayList<KStringTag<?>> tempTagList = new ArrayList<KStringTag<?>>();
					text = parsePLAINTags(inputText, l, textBuilder, tempTagList);
					if (!tempTagList.isEmpty())
					{
						// The list is copied to an array only if it holds tags; otherwise the
						// shared EMPTY_TAGS stays.
						kstringTags = tempTagList.toArray(new KStringTag<?>[tempTagList.size()]);
					}
				}
				catch (IllegalArgumentException e)
				{
					throw new KStringException("Invalid plain text string: " + inputText, e);
				}
			}
		}
		else
		{
			try
			{
				int l = inputText.length();
				StringBuilder textBuilder = new StringBuilder(l);
				ArrayList<KStringHTMLTag<?>> tempTagList = new ArrayList<KStringHTMLTag<?>>();
				text = parseHTML(inputText, l, textBuilder, tempTagList, forEditor);
				if (!tempTagList.isEmpty())
				{
					kstringTags = tempTagList.toArray(new KStringTag<?>[tempTagList.size()]);
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new KStringException("Invalid HTML string: " + inputText, e);
			}
		}
		this.type = type;
		this.text = text;
		this.tags = kstringTags;
		// True only when tags were requested and at least one was parsed; for example, PLAIN
		// "Hello" with useTags true ends with usesTags false.
		this.usesTags = (useTags && kstringTags != null && kstringTags.length > 0);

		// The source text is only kept in designer mode
		if (RunMode.isDesignerRunMode())
		{
			// When kept, equals, compareTo and toElement prefer this source over the parsed text.
			source = inputText;
		}
	}

	/**
	 * Hook called before parsing; a subclass can override it to reject style ranges that do not
	 * fit the input text.
	 */
	void validateStyleRanges(ArrayList<KStringStyleRange> styleRanges, String inputText)
	{
		// Nothing to check here; subclasses may check the style ranges
	}

	public String getSource()
	{
		return source;
	}

	/**
	 * HTML throws. PLAIN is rebuilt from its raw "{...}" syntax, so its tags are parsed again into
	 * a new PlainKString.
	 */
	public PlainKString toPlainKString() throws KStringException
	{
		if (type == Type.HTML)
		{
			throw new KStringException("Type is HTML");
		}
		return new PlainKString(getRawPLAINString(), usesTags);
	}

	/**
	 * The check-and-set under the lock lets only the first caller release the tag references;
	 * later calls, including the one from finalize, return at once. The tags are released outside
	 * the lock.
	 */
	public void dispose()
	{
		synchronized (this)
		{
			if (disposed)
			{
				return;
			}
			else
			{
				disposed = true;
			}
		}
		if (tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				tag.disposeTagReference();
			}
		}
	}

	/**
	 * Any failure in dispose is logged instead of thrown, so super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			dispose();
		}
		catch (Throwable t)
		{
			ILog.SEVERE(getClass(), "Failed finalize", t);
		}
		super.finalize();
	}

	public Type getType()
	{
		return type;
	}

	public boolean isHTML()
	{
		return (type == Type.HTML);
	}

	public boolean isPLAIN()
	{
		return (type == Type.PLAIN);
	}

	/**
	 * Empty text with a tag (for example a lone HTML tag) is not empty.
	 */
	public boolean isEmpty()
	{
		return (text.isEmpty() && (tags == null || tags.length == 0));
	}

	/**
	 * Tags are resolved through the provider first. For HTML the check runs on the resolved HTML
	 * string, markup included. With isBlankConsideredEmpty, a result of "  " counts as empty.
	 */
	public boolean isEmptyBlankResolved(boolean isBlankConsideredEmpty, IKStringInfoProvider kstringInfoProvider)
	{
		String text = (isHTML() ? getHTMLString(kstringInfoProvider) : getPLAINString(kstringInfoProvider));
		return (isBlankConsideredEmpty ? text.isBlank() : text.isEmpty());
	}

	public boolean usesTagProcessing()
	{
		return usesTags;
	}

	/**
	 * PLAIN without tag processing never has tags; in every other case the result is whether the
	 * array is non-empty.
	 */
	public boolean hasTags()
	{
		if (usesTags || (type != Type.PLAIN))
		{
			return (tags != null && tags.length > 0);
		}
		return false;
	}

	/**
	 * For PLAIN, any tag counts when tag processing is on, without asking the tag. For HTML, each
	 * tag is asked isReferenceTag.
	 */
	public boolean hasReferenceTags()
	{
		if (type == Type.PLAIN)
		{
			return (usesTags && tags != null && tags.length > 0);
		}
		else if (tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				if (tag.isReferenceTag())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only HTML strings are checked; a tag counts when it is a KStringHTMLImageTag.
	 */
	public boolean hasImageReferenceTags()
	{
		if (type == Type.HTML && tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				if (tag instanceof KStringHTMLImageTag)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For PLAIN, any tag counts when tag processing is on, without checking its class. For HTML,
	 * the tag must be one of the two text table tag classes.
	 */
	public boolean hasTextTableReferenceTags()
	{
		if (type == Type.PLAIN)
		{
			return (usesTags && tags != null && tags.length > 0);
		}
		else if (tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				if (tag instanceof KStringPLAINTextTableTag || tag instanceof KStringHTMLTextTableTag)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * PLAIN never loses formatting; for HTML, the first tag that reports a loss decides.
	 */
	public boolean willLoseFormatting()
	{
		if (type == Type.PLAIN)
		{
			return false;
		}
		else if (tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				if (tag.willLoseFormatting())
				{
					return true;
				}
			}
		}
		return false;
	}

	public String getRawString()
	{
		return ((type == Type.PLAIN) ? getRawPLAINString() : getRawHTMLString());
	}

	public String getRawDebugString()
	{
		return ((type == Type.PLAIN) ? getRawPLAINDebugString() : getRawHTMLDebugString());
	}

	/**
	 * Inverse of parsePLAINTags. Without tag processing the text is returned as is. With no tags,
	 * every '{' is doubled. Otherwise a '\0' mark goes in at each tag position, every '{' of the
	 * text is doubled, and the marks are replaced by the tag texts. Example: text "ab{c" with one
	 * tag at 2 whose text is T gives "ab\0{c", then "ab\0{{c", then "abT{{c".
	 */
	public String getRawPLAINString()
	{
		if (type == Type.PLAIN && !usesTags)
		{
			return text;
		}
		int length = tags.length;
		String rawString;
		if (length == 0)
		{
			// E.g. "a{b" becomes "a{{b", which parsePLAINTags reads back as "a{b".
			rawString = text.replace("{", "{{");
		}
		else
		{
			StringBuilder rawStringBuilder = new StringBuilder(text);
			// Mark tag positions
			int index = length;
			// Inserting from the last tag backwards keeps the earlier positions valid. For tags at
			// the same position the marks end up in array order.
			while (--index >= 0)
			{
				KStringTag<?> tag = tags[index];
				rawStringBuilder.insert(tag.textPosition, '\0');
			}
			// Escape curly brackets of the text
			index = rawStringBuilder.length();
			// Scanning backwards means a '{' inserted after the current index is never visited
			// again, so each original '{' is doubled once.
			while (--index >= 0)
			{
				if (rawStringBuilder.charAt(index) == '{')
				{
					rawStringBuilder.insert(index + 1, '{');
				}
			}
			// Replace tag marks
			StringBuilder tempBuilder = new StringBuilder();
			int positionMark = rawStringBuilder.length();
			while (--length >= 0)
			{
				KStringTag<?> tag = tags[length];
				// Marks are found from right to left and paired with tags from last to first.
				// Replacing the later marks first keeps the indices of the earlier marks
				// unchanged.
				positionMark = rawStringBuilder.lastIndexOf("\0", positionMark - 1);
				rawStringBuilder.replace(positionMark, positionMark + 1, tag.getPLAINTagText(tempBuilder));
				tempBuilder.setLength(0); // clear instead of creating new object
			}
			rawString = rawStringBuilder.toString();
		}
		return rawString;
	}

	/**
	 * Same as getRawPLAINString, but each tag shows as "[[T]]" for tag text T: "[\0]" is inserted
	 * and the mark becomes "[T]". The brackets go in before the '{' doubling, so they are not
	 * affected by it.
	 */
	public String getRawPLAINDebugString()
	{
		if (type == Type.PLAIN && !usesTags)
		{
			return text;
		}
		int length = tags.length;
		String rawString;
		if (length == 0)
		{
			rawString = text.replace("{", "{{");
		}
		else
		{
			StringBuilder rawStringBuilder = new StringBuilder(text);
			// Mark tag positions
			int index = length;
			while (--index >= 0)
			{
				KStringTag<?> tag = tags[index];
				rawStringBuilder.insert(tag.textPosition, "[\0]");
			}
			// Escape curly brackets of the text
			index = rawStringBuilder.length();
			while (--index >= 0)
			{
				if (rawStringBuilder.charAt(index) == '{')
				{
					rawStringBuilder.insert(index + 1, '{');
				}
			}
			// Replace tag marks
			StringBuilder tempBuilder = new StringBuilder();
			int positionMark = rawStringBuilder.length();
			while (--length >= 0)
			{
				KStringTag<?> tag = tags[length];
				positionMark = rawStringBuilder.lastIndexOf("\0", positionMark - 1);
				rawStringBuilder.replace(positionMark, positionMark + 1, "[" + tag.getPLAINTagText(tempBuilder) + "]");
				tempBuilder.setLength(0); // clear instead of creating new object
			}
			rawString = rawStringBuilder.toString();
		}
		return rawString;
	}

	/**
	 * Without tag processing PLAIN text is escaped with flag true; the other paths use false. With
	 * tags, escapeMarkedText escapes the text around the '\0' marks, and then each mark becomes
	 * the tag's raw HTML from getHTMLTagText with no provider.
	 */
	public String getRawHTMLString()
	{
		if (type == Type.PLAIN && !usesTags)
		{
			return HTMLUtilities.escapeString(text, true);
		}
		int length = tags.length;
		String rawString;
		if (length == 0)
		{
			rawString = HTMLUtilities.escapeString(text, false);
		}
		else
		{
			StringBuilder rawStringBuilder = new StringBuilder(text);
			// Mark tag positions
			int index = length;
			while (--index >= 0)
			{
				KStringTag<?> tag = tags[index];
				rawStringBuilder.insert(tag.textPosition, '\0');
			}
			// Escape the text around the tag marks
			HTMLUtilities.escapeMarkedText(rawStringBuilder);
			// Replace tag marks with the tag texts
			StringBuilder tempBuilder = new StringBuilder();
			int positionMark = rawStringBuilder.length();
			while (--length >= 0)
			{
				KStringTag<?> tag = tags[length];
				positionMark = rawStringBuilder.lastIndexOf("\0", positionMark - 1);
				rawStringBuilder.replace(positionMark, positionMark + 1, tag.getHTMLTagText(tempBuilder, null));
				tempBuilder.setLength(0); // clear instead of creating new object
			}
			rawString = rawStringBuilder.toString();
		}
		return rawString;
	}

	/**
	 * Unlike getRawHTMLString there is no special path for zero tags. Each tag with HTML text T
	 * appears as "[T}]", because "[\0]" is inserted and the mark becomes T + "}".
	 */
	public String getRawHTMLDebugString()
	{
		if (type == Type.PLAIN && !usesTags)
		{
			return HTMLUtilities.escapeString(text, true);
		}
		int length = tags.length;
		StringBuilder rawStringBuilder = new StringBuilder(text);
		// Mark tag positions
		int index = length;
		while (--index >= 0)
		{
			KStringTag<?> tag = tags[index];
			rawStringBuilder.insert(tag.textPosition, "[\0]");
		}
		// Escape the text around the tag marks
		HTMLUtilities.escapeMarkedDebugText(rawStringBuilder);
		// Replace tag marks with the tag texts
		StringBuilder tempBuilder = new StringBuilder();
		int positionMark = rawStringBuilder.length();
		while (--length >= 0)
		{
			KStringTag<?> tag = tags[length];
			positionMark = rawStringBuilder.lastIndexOf("\0", positionMark - 1);
			rawStringBuilder.replace(positionMark, positionMark + 1, tag.getHTMLTagText(tempBuilder, null) + "}");
			tempBuilder.setLength(0); // clear instead of creating new object
		}
		return rawStringBuilder.toString();

	}

	public String getRawHTMLStringForEditor()
	{
		return getRawHTMLStringForEditor(null);
	}

	/**
	 * PLAIN throws InternalError. The cast is valid because the HTML constructor builds only
	 * KStringHTMLTag instances and DEFAULT has none. Each mark becomes the tag's editor text,
	 * which can use the provider.
	 */
	public String getRawHTMLStringForEditor(IKStringInfoProvider kstringInfoProvider)
	{
		if (type == Type.PLAIN)
		{
			throw new InternalError("Only for HTML KStrings");
		}
		int length = tags.length;
		String rawString;
		if (length == 0)
		{
			rawString = HTMLUtilities.escapeString(text, false);
		}
		else
		{
			StringBuilder rawStringBuilder = new StringBuilder(text);
			// Mark tag positions
			int index = length;
			while (--index >= 0)
			{
				KStringTag<?> tag = tags[index];
				rawStringBuilder.insert(tag.textPosition, '\0');
			}
			// Escape the text around the tag marks
			HTMLUtilities.escapeMarkedText(rawStringBuilder);
			// Replace tag marks with the editor tag texts
			StringBuilder tempBuilder = new StringBuilder();
			int positionMark = rawStringBuilder.length();
			while (--length >= 0)
			{
				KStringHTMLTag<?> tag = (KStringHTMLTag<?>) tags[length];
				positionMark = rawStringBuilder.lastIndexOf("\0", positionMark - 1);
				rawStringBuilder.replace(positionMark, positionMark + 1, tag.getHTMLTagTextForEditor(tempBuilder, kstringInfoProvider));
				tempBuilder.setLength(0); // clear instead of creating new object
			}
			rawString = rawStringBuilder.toString();
		}
		return rawString;
	}

	/**
	 * The tag strings are inserted straight into the text from the last tag to the first, so
	 * earlier positions stay valid without marks and no escaping is needed. On a
	 * StackOverflowError the result is "CIRCULAR! " plus the text with whatever tag strings were
	 * already inserted.
	 */
	public String getPLAINString(IKStringInfoProvider kstringInfoProvider)
	{
		if (type == Type.PLAIN && !usesTags)
		{
			return text;
		}
		int length = tags.length;
		String plainString;
		if (length == 0)
		{
			plainString = text;
		}
		else
		{
			StringBuilder plainBuilder = new StringBuilder(text);
			// Insert tag texts
			try
			{
				StringBuilder tempBuilder = new StringBuilder();
				while (--length >= 0)
				{
					KStringTag<?> tag = tags[length];
					plainBuilder.insert(tag.textPosition, tag.getPLAINString(tempBuilder, kstringInfoProvider));
					tempBuilder.setLength(0); // clear instead of creating new object
				}
				plainString = plainBuilder.toString();
			}
			catch (StackOverflowError e) // Typically caused by circular references
			{
				plainString = "CIRCULAR! " + plainBuilder.toString();
			}
		}
		return plainString;
	}

	// Resolves text table tags only, using the specified text table.
	public String getPLAINString(TextTable textTable, String connectorValue)
	{
		// Only PLAIN strings; any tag in them must be a plain text table tag, otherwise
		// IllegalArgumentException is thrown.
		if (isHTML())
		{
			throw new IllegalArgumentException("Only Plain KString's allowed");
		}
		// tags is null for EMPTY, so a null array counts as no tags.
		int length = (tags != null ? tags.length : 0);
		String plainString;
		if (length == 0)
		{
			plainString = text;
		}
		else
		{
			StringBuilder plainBuilder = new StringBuilder(text);
			try
			{
				String referencePropName = null;
				while (--length >= 0)
				{
					KStringTag<?> tag = tags[length];
					{
						if (!(tag instanceof KStringPLAINTextTableTag))
						{
							throw new IllegalArgumentException("Only text table tags are allowed: " + text);
						}
						String tagText = tag.getReference();
						if (referencePropName == null)
						{
							if (textTable == null)
							{
								throw new NullPointerException("No text table is specified");
							}
							// Computed once, at the first tag. The null table check therefore
							// fires only when there is a tag to resolve.
							referencePropName = textTable.getReferencePropName() + "/";
						}
						// Fallback shown when the reference has another prefix or the key is not
						// in the table, e.g. "{tt=?'Other/x'?}".
						String tagResolvedText = "{tt=?'" + tagText + "'?}";
						if (tagText.startsWith(referencePropName))
						{
							// Example: reference prop name "Texts" and tag reference
							// "Texts/greeting" give the key "greeting", looked up with
							// connectorValue.
							KStringProp kstringProp = textTable.getKStringProp(tagText.substring(referencePropName.length()), connectorValue);
							if (kstringProp != null)
							{
								KString resolvedKString = kstringProp.getKString();
								// A PLAIN value is inserted in its raw syntax, with its "{{"
								// escapes and tags kept; an HTML value is inserted as its resolved
								// plain string with no provider.
								tagResolvedText = (resolvedKString.isPLAIN() ? resolvedKString.getRawString() : resolvedKString.getPLAINString(null));
							}
						}
						plainBuilder.insert(tag.textPosition, tagResolvedText);
					}
				}
				plainString = plainBuilder.toString();
			}
			catch (StackOverflowError e) // Typically caused by circular references
			{
				plainString = "CIRCULAR! " + plainBuilder.toString();
			}
		}
		return plainString;
	}

	/**
	 * Same marking and escaping as getRawHTMLString, but each mark becomes the tag's resolved HTML
	 * through the provider. After a StackOverflowError the marks left in the partial text are
	 * turned into spaces.
	 */
	public String getHTMLString(IKStringInfoProvider kstringInfoProvider)
	{
		if (type == Type.PLAIN && !usesTags)
		{
			return HTMLUtilities.escapeString(text, true);
		}
		int length = tags.length;
		String plainString;
		if (length == 0)
		{
			plainString = HTMLUtilities.escapeString(text, false);
		}
		else
		{
			StringBuilder plainBuilder = new StringBuilder(text);
			// Mark tag positions
			int index = length;
			while (--index >= 0)
			{
				KStringTag<?> tag = tags[index];
				plainBuilder.insert(tag.textPosition, '\0');
			}
			// Escape the text around the tag marks
			HTMLUtilities.escapeMarkedText(plainBuilder);
			// Replace tag marks with the resolved tag HTML
			try
			{
				StringBuilder tempBuilder = new StringBuilder();
				int positionMark = plainBuilder.length();
				while (--length >= 0)
				{
					KStringTag<?> tag = tags[length];
					positionMark = plainBuilder.lastIndexOf("\0", positionMark - 1);
					plainBuilder.replace(positionMark, positionMark + 1, tag.getHTMLString(tempBuilder, kstringInfoProvider));
					tempBuilder.setLength(0); // clear instead of creating new object
				}
				plainString = plainBuilder.toString();
			}
			catch (StackOverflowError e) // Typically caused by circular references
			{
				plainString = "CIRCULAR! " + plainBuilder.toString().replace('\0', ' ');
			}
		}
		return plainString;
	}

	/**
	 * True as soon as any tag needs a refresh for the event.
	 */
	public boolean isRefreshRequired(RefreshEvent refreshEvent)
	{
		if (tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				if (tag.isRefreshRequired(refreshEvent))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the input once, copying text to textBuilder. On '<', parseTag returns the position
	 * after the tag and may append a tag anchored at the current text length. On '&', an entity is
	 * decoded. Outside PRE, runs of white space collapse to one space. start marks the beginning
	 * of the source range not yet reported to markTextRange.
	 */
	private String parseHTML(String inputString, int length, StringBuilder textBuilder, ArrayList<KStringHTMLTag<?>> tagList, boolean forEditor)
			throws KStringParseException
	{
		int pos = 0, start = 0;
		char ch;
		// 1 while the most recent PRE tag was an opening tag, 0 after a closing one; while it is
		// set, white space is copied unchanged.
		int inPreTag = 0;
		// Set after a space is emitted, so "a  \n b" becomes "a b". It is cleared by tags,
		// entities and other characters.
		boolean eliminateWhiteSpaces = false;
		parse_text_loop:
		while (pos < length)
		{
			switch (ch = inputString.charAt(pos++))
			{
				case '<':
				{
					// Reports the text before '<'; the -1 leaves the '<' itself out.
					markTextRange(start, (pos - start - 1));
					eliminateWhiteSpaces = false;
					int tagListLength = tagList.size();
					start = pos = parseTag(inputString, length, textBuilder, pos, tagList, forEditor);
					// A longer list means parseTag created a tag; only that last tag is checked
					// for PRE.
					if (tagListLength != tagList.size())
					{
						KStringHTMLTag<?> tag = tagList.get(tagList.size() - 1);
						if (tag.ordinal == PRE_TAG_INDEX)
						{
							inPreTag = (!tag.isClosed ? 1 : 0);
						}
					}
					break;
				}
				case '&':
				{
					eliminateWhiteSpaces = false;
					// At least three characters must follow '&' for an entity to be tried;
					// otherwise the '&' is copied literally at the end of this case.
					if (pos + 2 < length)
					{
						int firstPos = pos - 1;
						// The next ';' anywhere later ends the entity; with no ';' the '&' stays
						// literal.
						int lastPos = inputString.indexOf(';', pos);
						if (lastPos > 0)
						{
							// Numeric reference: decimal, or hexadecimal after 'x' or 'X'. Every
							// character up to ';' must be a digit of that radix, e.g. "&#65;"
							// gives code point 65 and appends 'A'.
							if (inputString.charAt(pos) == '#')
							{
								String allowedValues;
								int numberRadix = 10;
								int numberPos = pos + 1;
								char radixCh = inputString.charAt(numberPos);
								if ((radixCh != 'x') && (radixCh != 'X'))
								{
									allowedValues = "0123456789";
								}
								else
								{
									allowedValues = "0123456789ABCDEFabcdef";
									numberRadix = 16;
									numberPos++;
								}
								int posMark = numberPos;
								while (posMark < lastPos)
								{
									if (allowedValues.indexOf(inputString.charAt(posMark)) < 0)
									{
										break;
									}
									posMark++;
								}
								// If a non-digit was found, control falls through to the
								// named-entity lookup with the "#..." text. "&#;" reaches parseInt
								// with "" and is reported as an invalid code.
								if (posMark >= lastPos)
								{
									try
									{
										// lastPos++ moves past the ';' after the digits have been
										// taken.
										int codePoint = Integer.parseInt(inputString.substring(numberPos, lastPos++), numberRadix);
										// Accepts 32 to 1114111, plus white-space controls such as
										// "&#10;"; other values are reported.
										if ((codePoint >= 32 && codePoint <= 1114111) || Character.isWhitespace(codePoint))
										{
											textBuilder.appendCodePoint(codePoint);
											markTextRange(start, firstPos - start);
											markEntityRange(firstPos, lastPos - firstPos);
											start = pos = lastPos;
											continue parse_text_loop;
										}
										reportParseError("Invalid character code point value: \"" + inputString.substring(pos - 1, lastPos) + "\", dec=" + codePoint + ", hex=" + Integer.toHexString(codePoint), inputString, firstPos);
									}
									catch (NumberFormatException e) // (from Integer.parseInt(...))
									{
										reportParseError("Invalid character code value: \"" + inputString.substring(pos - 1, lastPos) + "\"", inputString, firstPos);
									}
									// Reached only when reportParseError does not throw: the
									// entity source is kept verbatim and marked as an error.
									textBuilder.append(inputString.substring(firstPos, lastPos));
									markTextRange(start, firstPos - start);
									markErrorRange(firstPos, lastPos - firstPos);
									start = pos = lastPos;
									continue parse_text_loop;
								}
							}
							// Named entity such as "amp" in "&amp;", looked up by name in
							// HTMLCharacterEntities.
							String entityString = inputString.substring(pos, lastPos++);
							String characters = HTMLCharacterEntities.getChars(entityString);
							if (characters != null)
							{
								textBuilder.append(characters);
								markTextRange(start, firstPos - start);
								markEntityRange(firstPos, lastPos - firstPos);
								start = pos = lastPos;
								continue parse_text_loop;
							}
							// When the lookup knows a name with different letter case, the error
							// message suggests that spelling.
							String wrongCaseCharacters = HTMLCharacterEntities.getWrongCaseChars(entityString);
							if (wrongCaseCharacters != null && !wrongCaseCharacters.equals(entityString))
							{
								characters = inputString.substring(firstPos, lastPos);
								reportParseError("Wrong case for HTML character entity name: \"" + characters + "\", perhaps it should be \"&" + wrongCaseCharacters + ";\"?", inputString, firstPos);
								textBuilder.append(characters);
								markTextRange(start, firstPos - start);
								markErrorRange(firstPos, lastPos - firstPos);
								start = pos = lastPos;
								continue parse_text_loop;
							}
						}
					}
					// An '&' that does not begin a recognized entity is copied as a literal
					// character.
					textBuilder.append(ch);
					break;
				}
				default:
				{
					if (Character.isWhitespace(ch))
					{
						if (inPreTag != 0)
						{
							textBuilder.append(ch);
						}
						else
						{
							if (!eliminateWhiteSpaces)
							{
								textBuilder.append(' ');
							}
							eliminateWhiteSpaces = true;
						}
					}
					else
					{
						// A control character other than white space is reported. If reporting
						// does not throw, it is marked as an error and still appended below.
						if (ch < ' ')
						{
							reportParseError("Invalid character code: dec=" + Integer.toString((int) ch) + ", hex=" + Integer.toHexString(ch) + ", input=" + inputString, inputString, pos - 1);
							markTextRange(start, (pos - start - 1));
							markErrorRange(pos - 1, 1);
							start = pos;
						}
						else if (!Character.isValidCodePoint(ch))
						{
							reportParseError("Invalid character code point value: dec=" + Integer.toString((int) ch) + ", hex=" + Integer.toHexString(ch) + ", input=" + inputString, inputString, pos - 1);
							markTextRange(start, (pos - start - 1));
							markErrorRange(pos - 1, 1);
							start = pos;
						}
						textBuilder.append(ch);
						eliminateWhiteSpaces = false;
					}
				}
			}
		}
		// Reports the source after the last tag or entity as text.
		markTextRange(start, length - start); // remaining text
		return textBuilder.toString();
	}

	/**
	 * Raw types let both the plain and the HTML tag list types be passed. The span
	 * [sourcePosition, sourceEndPosition) recorded here is what getTag searches.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addTag(ArrayList tagList, KStringTag<?> tag, int sourcePosition, int sourceEndPosition)
	{
		tag.setSourceLocation(sourcePosition, sourceEndPosition);
		tagList.add(tag);
	}

	/**
	 * Throws here, so parsing stops at the first error. A subclass can override it to collect
	 * errors and go on, which is why every call is followed by mark calls and a usable return
	 * position.
	 */
	void reportParseError(String errMsg, String inputString, int position) throws KStringParseException
	{
		throw new KStringParseException(errMsg, inputString, position);
	}

	/**
	 * pos is just after '<'; the result is the position after the tag. Three forms are handled:
	 * "</NAME>", "<NAME>" or "<NAME/>" without attributes, and "<NAME attr...>" with attributes.
	 * Every tag is anchored at textBuilder.length(), between the text before and after it.
	 */
	private int parseTag(String inputString, int length, StringBuilder textBuilder, int pos, ArrayList<KStringHTMLTag<?>> tagList, boolean forEditor)
			throws KStringParseException
	{
		// '<' as the last input character.
		if (pos == length)
		{
			throw new KStringParseException("Unexpected end of string searching for end of tag", inputString, pos - 1);
		}
		// Holds the position right after '<'; endTagPos - 1 is the '<', used as the tag's source
		// start.
		int endTagPos = pos;
		if (inputString.charAt(pos) == '/')
		{
			markTagDelimiterRange(pos - 1, 2);
			pos++;
			int posMark = pos;
			while (pos < length)
			{
				// Closing tag names may contain only letters and the digits 1 to 6, so "</h2>" is
				// accepted and "</my-tag>" is reported.
				char ch = Character.toUpperCase(inputString.charAt(pos++));
				if (ch == '>')
				{
					// Upper-cased for the table lookup, e.g. "</b>" becomes "B".
					String tagName = inputString.substring(posMark, pos - 1).toUpperCase();
					int tagIndex = getTagIndex(tagName, inputString, posMark);
					if (tagIndex < 0)
					{
						markErrorRange(pos - 1, 1);
						return pos;
					}
					for (String forbiddenTag : FORBIDDEN_CLOSING_TAGS)
					{
						if (forbiddenTag.equals(tagName))
						{
							reportParseError("Tag is not allowed as closing tag: " + tagName, inputString, posMark);
							markErrorRange(posMark, pos - 1 - posMark);
							markTagDelimiterRange(pos - 1, 1);
							return pos;
						}
					}
					markEntityRange(posMark, pos - 1 - posMark);
					markTagDelimiterRange(pos - 1, 1);
					// A closing tag is built from its index alone, with no attributes.
					KStringHTMLTag<?> htmlTag = new KStringHTMLTag<>(textBuilder.length(), tagIndex);
					addTag(tagList, htmlTag, endTagPos - 1, pos);
					return pos;
				}
				else if (((ch < 'A') || (ch > 'Z')) && ((ch < '1') || (ch > '6')))
				{
					markErrorRange(posMark, pos - posMark);
					reportParseError("Illegal character in closing tag", inputString, pos - 1);
					return pos;
				}
			}
			// The input ended before the '>' of the closing tag.
			markErrorRange(endTagPos, pos - posMark);
			throw new KStringParseException("Unexpected end of string searching for end of closing tag", inputString, endTagPos - 1);
		}
		markTagDelimiterRange(pos - 1, 1);

		String tagName = null;
		// Reads name characters. White space fixes the name and leads to the attributes; '>' or
		// '/' ends the tag.
		while (true)
		{
			if (pos == length)
			{
				throw new KStringParseException("Unexpected end of string searching for end of tag", inputString, endTagPos - 1);
			}
			char ch = Character.toUpperCase(inputString.charAt(pos++));
			if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= '1') && (ch <= '6')))
			{ // Letter or digit of the tag name
				continue;
			}
			else if (ch == '>')
			{
				// tagName is still null when no white space followed the name, so the name is
				// everything between '<' and '>'. "<>" gives an empty name, which getTagIndex
				// rejects.
				if (tagName == null)
				{
					tagName = inputString.substring(endTagPos, pos - 1).toUpperCase();
				}
				int tagIndex = getTagIndex(tagName, inputString, endTagPos);
				if (tagIndex >= 0)
				{
					markEntityRange(endTagPos, pos - 1 - endTagPos);
					KStringHTMLTag<?> htmlTag = KStringHTMLTag.create(textBuilder.length(), tagIndex, null, inputString, endTagPos, false, forEditor);
					addTag(tagList, htmlTag, endTagPos - 1, pos);
					markTagDelimiterRange(pos - 1, 1);
				}
				else if (tagName.isEmpty())
				{
					markErrorRange(endTagPos, pos - endTagPos);
				}
				else
				{
					markTagDelimiterRange(pos - 1, 1);
				}
				return pos;
			}
			else if (ch == '/')
			{
				// '/' must be followed directly by '>'.
				if (pos == length)
				{
					markErrorRange(endTagPos, pos - endTagPos);
					throw new KStringParseException("Unexpected end of string searching for end of tag, after '/'", inputString, endTagPos - 1);
				}
				else if (inputString.charAt(pos) != '>')
				{
					reportParseError("Excepted '>' after '/' in tag", inputString, pos);
					markErrorRange(endTagPos, pos + 1 - endTagPos);
					return pos + 1;
				}
				// The SVG check uses the text between '<' and '/', e.g. "<circle/>" gives
				// "CIRCLE", which is in the SVG set, so the tag is created as self-closed; "<br/>"
				// is not.
				String selfClosedTagName = inputString.substring(endTagPos, pos - 1).toUpperCase();
				if (tagName == null)
				{
					tagName = selfClosedTagName;
				}
				int tagIndex = getTagIndex(tagName, inputString, endTagPos);
				if (tagIndex >= 0)
				{
					KStringHTMLTag<?> htmlTag = KStringHTMLTag.create(textBuilder.length(), tagIndex, null, inputString, endTagPos, isSvgTag(selfClosedTagName), forEditor);
					addTag(tagList, htmlTag, endTagPos - 1, pos + 1);
					markEntityRange(endTagPos, pos - 1 - endTagPos);
				}
				markTagDelimiterRange(pos - 1, 2);
				return pos + 1;
			}
			else if (!Character.isWhitespace(ch))
			{
				break;
			}

			// White space after the name fixes tagName; further white space is skipped.
			tagName = inputString.substring(endTagPos, pos - 1).toUpperCase();
			while (pos < length && Character.isWhitespace(inputString.charAt(pos)))
			{
				pos++;
			}
			// A '>' or '/' after the white space ends the tag without attributes
			if (pos < length && (((ch = inputString.charAt(pos)) == '>') || (ch == '/')))
			{
				// "<b >" or "<b />": back to the loop, where the '>' or '/' is handled with
				// tagName already set.
				continue;
			}

			// Tag with one or more attributes
			if (tagName == null)
			{
				markErrorRange(endTagPos, 1);
				reportParseError("Missing tag name", inputString, endTagPos - 1);
				return pos + 1;
			}
			// In editor mode an "INPUT" tag with attributes is looked up as "IZ"; INPUT itself is
			// not in the tag table.
			int tagIndex = getTagIndex((forEditor && tagName.equals("INPUT")) ? "IZ" : tagName, inputString, endTagPos);
			if (tagIndex < 0)
			{
				// An empty name means white space came right after '<', as in "< b>".
				if (tagName.isEmpty())
				{
					markErrorRange(endTagPos, 1);
				}
				return pos;
			}
			markEntityRange(endTagPos, tagName.length());
			boolean isSelfClosed = false;
			boolean expectAttributeName = false;
			// Both builders are reused for every attribute; the value builder is sized for the
			// rest of the input.
			StringBuilder attrNameBuilder = new StringBuilder(16);
			StringBuilder attrValueBuilder = new StringBuilder(length - pos + 1);
			// Keeps attributes in source order. A repeated name keeps its first position but takes
			// the last value.
			LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>(16);
			String attrName;
			int attrNamePos = pos;
			while (pos < length)
			{
				char attrCh = inputString.charAt(pos++);
				if (attrCh == '>')
				{
					markTagDelimiterRange(pos - 1, 1);
				}
				else if (attrCh == '/')
				{
					// A '/' not followed by '>' leaves the loop, which then throws as if the input
					// had ended.
					if (pos >= length || inputString.charAt(pos) != '>')
					{
						break;
					}
					markTagDelimiterRange(pos - 1, 2);
					pos++;
					// "/>" self-closes only SVG tags, e.g. "<rect x='1'/>".
					isSelfClosed = isSvgTag(tagName.toUpperCase());
				}
				else
				{
					if (Character.isWhitespace(attrCh))
					{
						// The next name character starts a new attribute, which first stores any
						// pending attribute that had no value.
						expectAttributeName = true;
						continue;
					}
					// '=' needs a name before it. An "on..." name other than onclick or ondblclick
					// is reported; otherwise the value is parsed and stored under the lower-cased
					// name.
					if (attrCh == '=')
					{
						if (attrNameBuilder.length() == 0)
						{
							reportParseError("Empty attribute name", inputString, pos - 1);
							markErrorRange(attrNamePos, pos - attrNamePos);
							return pos;
						}
						markTagDelimiterRange(pos - 1, 1);
						attrName = attrNameBuilder.toString().toLowerCase();
						if (attrName.startsWith("on") && !isForbiddenAttribute(attrName))
						{
							reportParseError("Forbidden attribute name '" + attrName + "'", inputString, attrNamePos);
							markErrorRange(attrNamePos, attrName.length());
						}
						else
						{
							markAttributeNameRange(attrNamePos, attrName.length());
						}
						pos = parseAttributeValue(inputString, length, pos, attrValueBuilder, tagName, attrName);
						attributes.put(attrName, attrValueBuilder.toString());
						attrNameBuilder.setLength(0); // clear instead of creating new object
						attrValueBuilder.setLength(0); // clear instead of creating new object
						expectAttributeName = false;
						continue;
					}
					// Names start with a letter, '_' or ':'; later characters may also be '-', '.'
					// or digits. So "data-x1" is accepted and "1x" is reported.
					if (((attrCh >= 'A') && (attrCh <= 'Z'))
							|| ((attrCh >= 'a') && (attrCh <= 'z'))
							|| (attrCh == '_')
							|| (attrCh == ':')
							|| ((attrNameBuilder.length() > 0)
									&& ((attrCh == '-')
											|| (attrCh == '.')
											|| ((attrCh >= '0') && (attrCh <= '9')))))
					{
						if (expectAttributeName)
						{
							// A name followed by white space and then another name, e.g. "nowrap"
							// in "<td nowrap width=2>", is stored with an empty value.
							if (attrNameBuilder.length() > 0)
							{
								// Attribute without value
								attrName = attrNameBuilder.toString().toLowerCase();
								if (attrName.startsWith("on") && !isForbiddenAttribute(attrName))
								{
									reportParseError("Forbidden attribute name '" + attrName + "'", inputString, attrNamePos);
									markErrorRange(attrNamePos, attrName.length());
								}
								else
								{
									markAttributeNameRange(attrNamePos, attrName.length());
								}
								attributes.put(attrName, attrValueBuilder.toString());
								attrNameBuilder.setLength(0); // clear instead of creating new object
								attrValueBuilder.setLength(0); // clear instead of creating new object
							}
							expectAttributeName = false;
						}
						if (attrNameBuilder.length() == 0)
						{
							attrNamePos = pos - 1;
						}
						attrNameBuilder.append(attrCh);
						continue;
					}
					// Any other character, e.g. a quote inside a name, is reported.
					markErrorRange(pos - 1, 1);
					reportParseError("Illegal character in attribute name '" + attrNameBuilder + "'", inputString, pos - 1);
					return pos;
				}
				// End of tag: flush last attribute name
				if (attrNameBuilder.length() > 0)
				{
					// A valueless attribute right before '>' or "/>", as in "<td nowrap>", is
					// stored with an empty value.
					attrName = attrNameBuilder.toString().toLowerCase();
					if (attrName.startsWith("on") && !isForbiddenAttribute(attrName))
					{
						reportParseError("Forbidden attribute name '" + attrName + "'", inputString, attrNamePos);
						markErrorRange(attrNamePos, attrName.length());
					}
					else
					{
						markAttributeNameRange(attrNamePos, attrName.length());
					}
					attributes.put(attrName, attrValueBuilder.toString());
				}
				// The tag is anchored at the current text length and carries the collected
				// attributes.
				KStringHTMLTag<?> htmlTag = KStringHTMLTag.create(textBuilder.length(), tagIndex, attributes, inputString, endTagPos, isSelfClosed, forEditor);
				addTag(tagList, htmlTag, endTagPos - 1, pos);
				return pos;
			}
			// The input ended inside the attribute list.
			markErrorRange(attrNamePos, pos - attrNamePos);
			throw new KStringParseException("Unexpected end of string searching for end of tag, after attribute[s]", inputString, endTagPos - 1);
		}
		// Reached when a character that is neither a name character nor white space appears in the
		// name, e.g. "<b!>".
		markErrorRange(endTagPos, pos - endTagPos);
		reportParseError("Illegal character in tag", inputString, pos - 1);
		return pos + 1;
	}

	/**
	 * No-op hook; the parsers call it with a source offset and length for each erroneous range,
	 * and a subclass can override it to record them.
	 */
	void markErrorRange(int pos, int len)
	{
	}

	/**
	 * Also called for tag names, both HTML names and plain tag names, not just character entities.
	 */
	void markEntityRange(int pos, int len)
	{
	}

	/**
	 * Called for '<', "</", '>', "/>", '=', "{{" and '}'.
	 */
	void markTagDelimiterRange(int pos, int len)
	{
	}

	void markAttributeNameRange(int pos, int len)
	{
	}

	/**
	 * pos is just after '='. Leading white space is skipped. A quoted value runs to the next same
	 * quote character, with no escape inside it; an unquoted value runs to white space or '>'.
	 * Both kinds go through HTMLUtilities.replaceCharacterEntities. The result is the position
	 * after the value and any white space that follows; at end of input nothing is appended.
	 */
	private int parseAttributeValue(String inputString, int length, int pos, StringBuilder attrValueBuilder, String tagName, String attrName) throws KStringParseException
	{
		// The value is either quoted with " or ', or ends at white space or '>'.
		while (pos < length)
		{ // Skip white space
			if (!Character.isWhitespace(inputString.charAt(pos)))
			{
				break;
			}
			pos++;
		}
		if (pos == length)
		{
			return pos;
		}
		int quotePos = pos;
		char ch = inputString.charAt(pos);
		char quote;
		if ((ch != '"') && (ch != '\''))
		{ // No quotes used
			int posMark = pos;
			while (pos < length)
			{
				ch = inputString.charAt(pos);
				if (Character.isWhitespace(ch) || (ch == '>'))
				{
					break;
				}
				pos++;
			}
			String eval = inputString.substring(posMark, pos);
			attrValueBuilder.append(HTMLUtilities.replaceCharacterEntities(eval));
		}
		else
		{
			quote = ch;
			// The next quote of the same kind ends the value, so a value quoted with " may contain
			// ' and the other way round.
			int endQuotePos = inputString.indexOf(quote, pos + 1);
			if (endQuotePos < 0)
			{
				markErrorRange(quotePos, length - quotePos);
				throw new KStringParseException("Missing end quote", inputString, pos);
			}
			String eval = inputString.substring(pos + 1, endQuotePos);
			attrValueBuilder.append(HTMLUtilities.replaceCharacterEntities(eval));
			pos = endQuotePos + 1;
			if (pos < length)
			{
				ch = inputString.charAt(pos);
				// After the closing quote only '/', '>', white space or the end of input may
				// follow.
				if ((ch != '/') && (ch != '>') && !Character.isWhitespace(ch))
				{
					reportParseError("Invalid character after quoted value: dec=" + Integer.toString(ch) + ", hex=" + Integer.toHexString(ch) + ", input=" + inputString, inputString, pos);
					if (pos > quotePos)
					{
						markAttributeValueRange(quotePos, pos - quotePos);
					}
					markErrorRange(pos, 1);
					return pos + 1;
				}
			}
		}
		if (quotePos > pos)
		{
			markAttributeValueRange(quotePos, pos - quotePos);
		}

		// Skip white space before the next attribute
		while (pos < length)
		{
			// Stops at the next attribute name or tag end, so the caller sees no leading white
			// space.
			if (!Character.isWhitespace(inputString.charAt(pos)))
			{
				break;
			}
			pos++;
		}
		return pos;
	}

	void markAttributeValueRange(int pos, int len)
	{
	}

	void markTextRange(int pos, int len)
	{
	}

	// Parses "{name=value ...}" tags of plain strings; "{{" is an escaped curly bracket.
	private String parsePLAINTags(String inputString, int length, StringBuilder textBuilder, ArrayList<KStringTag<?>> tagList)
			throws KStringParseException
	{
		// Reused for the value of every attribute and cleared after each one.
		StringBuilder attrValueBuilder = new StringBuilder(length);
		// start is where the source range not yet reported begins; copyPos is the first input
		// character not yet copied to textBuilder.
		int start = 0, copyPos = 0;
		char ch;
		while (true)
		{
			int tagPos = inputString.indexOf('{', copyPos);
			if (tagPos < 0)
			{
				markTextRange(start, length - start); // remaining text
				if (copyPos == 0)
				{
					// With no '{' at all, the input is itself the text.
					return inputString;
				}
				textBuilder.append(inputString, copyPos, length);
				if (tagList.isEmpty())
				{
					// Only "{{" escapes were seen, so the text is the input with each pair
					// reduced, e.g. "a{{b{{c" becomes "a{b{c".
					return inputString.replace("{{", "{");
				}
				return textBuilder.toString();
			}
			markTextRange(start, tagPos - start);
			int tagNamePos = tagPos + 1;
			// "{{" copies up to and including the first '{' and skips the second, so "x{{y" yields
			// "x{y".
			if (tagPos + 1 < length && inputString.charAt(tagNamePos) == '{')
			{
				textBuilder.append(inputString, copyPos, tagPos + 1);
				start = copyPos = tagPos + 2;
				markTagDelimiterRange(tagPos, 2);
				continue;
			}
			// The tag ends at the first '}', so a tag value cannot contain '}'.
			int pos = inputString.indexOf('}', tagNamePos);
			if (pos < 0)
			{
				markErrorRange(tagPos, length - tagPos);
				throw new KStringParseException("Missing end curly bracket '}'", inputString, tagNamePos);
			}

			// Text before the tag
			textBuilder.append(inputString, copyPos, tagPos);
			start = copyPos = pos + 1; // next start position, after }

			// Extract tag and parameters
			String tagName = null, tagValueKey = null;
			LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>(2);
			int posMark = tagNamePos;
			parse_attrs_loop:
			while (posMark < pos)
			{
				int equalPos = inputString.indexOf('=', posMark);
				if (equalPos < 0)
				{
					reportParseError("Missing equal sign", inputString, posMark);
					markErrorRange(posMark, pos - posMark);
					break;
				}
				int endPos = equalPos;
				// Trims white space before '=' to find the end of the name.
				while ((endPos > posMark) && Character.isWhitespace(inputString.charAt(endPos - 1)))
				{
					endPos--;
				}
				// "{=x}" has no name before '='.
				if (posMark == endPos)
				{
					reportParseError("Missing tag name", inputString, posMark);
					markErrorRange(posMark, pos - posMark);
					break;
				}
				while (posMark < endPos && Character.isWhitespace(inputString.charAt(posMark)))
				{
					posMark++;
				}
				// Lower-cased, so "{TT=x}" is read as a "tt" tag.
				String attrName = inputString.substring(posMark, endPos).toLowerCase();
				int attrNameLen = attrName.length();
				for (int i = 0; i < attrNameLen; i++)
				{
					// A space, control character or '{' inside a name is reported, e.g. "{a b=1}"
					// gives the name "a b".
					if (((ch = attrName.charAt(i)) <= ' ') || (ch == '{'))
					{
						reportParseError("Invalid character in attribute name: " + attrName + ", dec=" + Integer.toString(ch) + ", hex=" + Integer.toHexString(ch), inputString, posMark + i);
						markErrorRange(posMark + i, 1);
						break parse_attrs_loop;
					}
				}

				// Parse the value, quoted with " or ' (a doubled quote is a quote character) or unquoted
				equalPos++;
				// Skips white space after '='.
				while (equalPos < pos && Character.isWhitespace(inputString.charAt(equalPos)))
				{
					equalPos++;
				}
				posMark = equalPos;
				// With nothing after '=' before '}', as in "{tt=}", the value is empty.
				if (equalPos < pos)
				{
					ch = inputString.charAt(posMark);
					int valuePosMark = posMark;
					// In a quoted value a doubled quote stands for one quote, e.g. 'it''s' reads
					// as it's: "it" is copied, the second quote is appended, then "s" is copied.
					if (ch == '"' || ch == '\'')
					{
						char quote = ch;
						posMark++;
						while (true)
						{
							int posNext = inputString.indexOf(quote, posMark);
							if (posNext < 0)
							{
								reportParseError("Missing end quote for attribute value: " + attrName, inputString, posMark);
								markErrorRange(posMark, pos - posMark);
								break parse_attrs_loop;
							}
							attrValueBuilder.append(inputString, posMark, posNext);
							posMark = posNext + 1; // skip end quote
							// The closing quote sits right before '}'.
							if (posMark == pos)
							{
								break;
							}
							char nextCh = inputString.charAt(posMark);
							if (nextCh != quote)
							{
								if (Character.isWhitespace(nextCh))
								{
									break;
								}
								reportParseError("Invalid character after end quote for attribute value: " + attrName + ", dec=" + Integer.toString(nextCh) + ", hex=" + Integer.toHexString(nextCh), inputString, posMark);
								markErrorRange(posMark, pos - posMark);
								break parse_attrs_loop;
							}
							attrValueBuilder.append(quote);
							posMark++;
						}
					}
					else
					{ // Unquoted value
						// An unquoted value runs to white space or the closing '}'.
						while (posMark < pos && !Character.isWhitespace(ch = inputString.charAt(posMark)))
						{
							attrValueBuilder.append(ch);
							posMark++;
						}
					}
					markAttributeValueRange(valuePosMark, posMark - valuePosMark);
				}
				// The first attribute names the tag
				if (tagName == null)
				{
					// The first attribute names the tag, and its value is the tag's key. Only
					// "tt", "vs" and "connector" are accepted; e.g. "{tt='Texts/greeting' x=1}"
					// gives tag tt, key "Texts/greeting" and attributes tt and x.
					tagName = attrName;
					switch (tagName)
					{
						case "tt":
						case "vs":
						case "connector":
						{
							tagValueKey = attrValueBuilder.toString();
							markEntityRange(tagNamePos, tagName.length());
							break;
						}
						default:
						{
							reportParseError("Unknown tag: " + tagName, inputString, tagNamePos);
							markErrorRange(tagPos, pos - tagPos - 1);
							break parse_attrs_loop;
						}
					}
				}
				// The naming attribute is stored in the attributes as well.
				attributes.put(attrName, attrValueBuilder.toString());
				attrValueBuilder.setLength(0); // clear instead of creating new object
				while (posMark < pos && Character.isWhitespace(inputString.charAt(posMark)))
				{
					posMark++;
				}
			}
			if (tagName == null)
			{
				markErrorRange(tagNamePos, pos - tagNamePos);
				// "{}" reaches this point with no attribute at all.
				reportParseError("Missing tag name", inputString, tagPos + 1);
			}
			else
			{
				KStringPLAINTag plainTag = null;
				// A "connector" tag passes the name check but creates no tag, so its source is
				// dropped from the text.
				switch (tagName)
				{
					case "tt":
					{
						// Anchored at textBuilder.length(), the end of the text copied so far.
						plainTag = new KStringPLAINTextTableTag(tagValueKey, inputString, textBuilder.length(), attributes);
						break;
					}
					case "vs":
					{
						plainTag = new KStringPLAINVirtualSpaceTag(tagValueKey, inputString, textBuilder.length(), attributes);
						break;
					}
					default:
					{
						break;
					}
				}
				if (plainTag != null)
				{
					// The source span runs from just after '{' to just after '}'.
					addTag(tagList, plainTag, tagNamePos, copyPos);
				}
			}
			// Marks the closing '}'.
			markTagDelimiterRange(pos, 1);
		}
	}

	/**
	 * Requires the same type and usesTags, the same tag emptiness, and equal tag arrays element by
	 * element. The source is then compared when both sides keep one, otherwise the parsed text.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj instanceof KString)
		{
			KString kstring = (KString) obj;
			if (type == kstring.type && usesTags == kstring.usesTags)
			{
				boolean hasTags = (tags != null && tags.length > 0);
				boolean superHasTags = (kstring.tags != null && kstring.tags.length > 0);
				if (hasTags == superHasTags)
				{
					if (!hasTags || Arrays.equals(tags, kstring.tags))
					{
						return (source == null || kstring.source == null ? text.equals(kstring.text) : source.equals(kstring.source));
					}
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// 0 means not yet computed, so a hash that really is 0 is computed again on each call.
		// text, type and usesTags are final, so a cached value stays valid.
		if (hashCodeCache == 0)
		{
			int hashCode = text.hashCode();
			if (type.ordinal() > 0)
			{
				hashCode ^= 0x87654321;
			}
			if (usesTags)
			{
				hashCode ^= 0x4321fedc;
			}
			hashCodeCache = hashCode;
		}
		return hashCodeCache;
	}

	/**
	 * Like equals, but null gives false and equal parsed text is required in every case before the
	 * sources are compared.
	 */
	public boolean equalsOmitReferenceRefreshCheck(KString kstring)
	{
		if (kstring != null && type == kstring.type)
		{
			boolean hasTags = (tags != null && tags.length > 0);
			boolean superHasTags = (kstring.tags != null && kstring.tags.length > 0);
			if (hasTags == superHasTags && (usesTags == kstring.usesTags))
			{
				if (!hasTags || Arrays.equals(tags, kstring.tags))
				{
					if (text.equals(kstring.text))
					{
						return (source == null || kstring.source == null ? text.equals(kstring.text) : source.equals(kstring.source));
					}
				}
			}
		}
		return false;
	}

	@Override
	public int compareTo(KString kstring)
	{
		// A null argument throws NullPointerException on kstring.source.
		return (source != null && kstring.source != null ? source.compareTo(kstring.source) : getRawString().compareTo(kstring.getRawString()));
	}

	/**
	 * super.clone copies every field, including disposed and hashCodeCache. Tags get a new array
	 * holding each tag's clone, so disposing the copy releases its own tag objects.
	 */
	@Override
	public KString clone()
	{
		try
		{
			KString kstring = (KString) super.clone();
			if (kstring.tags != null)
			{
				kstring.tags = kstring.tags.clone();
				int index = kstring.tags.length;
				while (--index >= 0)
				{
					kstring.tags[index] = kstring.tags[index].clone();
				}
			}
			return kstring;
		}
		catch (CloneNotSupportedException x)
		{
			throw new InternalError("Shouldn't be", x);
		}
	}

	public KStringTag<?>[] getTags()
	{
		// A copy of the array; the tag objects are shared with this KString.
		return ((tags != null) ? tags.clone() : null);
	}

	/**
	 * Returns the first tag whose source span contains index. When isError is false, index + 1 is
	 * compared with the span start, so the character just before the tag also hits: for span
	 * [5,9), index 4 to 8 match, while with isError true only 5 to 8 match.
	 */
	public KStringTag<?> getTag(int index, boolean isError)
	{
		if (tags != null)
		{
			int offset = (isError ? 0 : 1);
			for (KStringTag<?> thisTag : tags)
			{
				if ((index + offset >= thisTag.getSourcePosition()) && (index < thisTag.getSourceEndPosition()))
				{
					return thisTag;
				}
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Shows the type, usesTags, a disposed flag and the raw string.
		StringBuilder builder = new StringBuilder("KString[").append((this.type == Type.HTML ? "HTML" : "plain")).append(",tags=").append(this.usesTags);
		if (this.disposed)
		{
			builder.append(",disposed");
		}
		return builder.append("] = \"").append(getRawString()).append('\"').toString();
	}

	public String toDebugString()
	{
		// Same layout as toString, but with the debug raw string that brackets each tag.
		StringBuilder builder = new StringBuilder("KString[").append((this.type == Type.HTML ? "HTML" : "plain")).append(",tags=").append(this.usesTags);
		if (this.disposed)
		{
			builder.append(",disposed");
		}
		return builder.append("] = \"").append(getRawDebugString()).append('\"').toString();
	}

	public KString format(Object... arguments) throws KStringException
	{
		// With a null provider and null locale, the main overload falls back to the session's
		// provider and locale.
		return format((IKStringInfoProvider) null, (LocaleInfo) null, arguments);
	}

	public KString format(IKStringInfoProvider kstringInfoProvider, Object... arguments) throws KStringException
	{
		return format(kstringInfoProvider, (LocaleInfo) null, arguments);
	}

	public KString format(Locale locale, Object... arguments) throws KStringException
	{
		return format(null, (locale != null ? LocaleInfo.getLocaleInfo(locale) : null), arguments);
	}

	public KString format(IKStringInfoProvider kstringInfoProvider, Locale locale, Object... arguments) throws KStringException
	{
		return format(kstringInfoProvider, (locale != null ? LocaleInfo.getLocaleInfo(locale) : null), arguments);
	}

	/**
	 * Both the provider and the locale come from the context when it is given.
	 */
	public KString format(ILocaleString localeContext, Object... arguments) throws KStringException
	{
		IKStringInfoProvider kstringInfoProvider = null;
		LocaleInfo locale = null;
		if (localeContext != null)
		{
			kstringInfoProvider = localeContext.getKStringInfoProvider();
			locale = localeContext.getLocale();
		}
		return format(kstringInfoProvider, locale, arguments);
	}

	/**
	 * An explicit provider wins over the context's; the locale always comes from the context when
	 * one is given.
	 */
	public KString format(IKStringInfoProvider kstringInfoProvider, ILocaleString localeContext, Object... arguments) throws KStringException
	{
		LocaleInfo locale = null;
		if (localeContext != null)
		{
			if (kstringInfoProvider == null)
			{
				kstringInfoProvider = localeContext.getKStringInfoProvider();
			}
			locale = localeContext.getLocale();
		}
		return format(kstringInfoProvider, locale, arguments);
	}

	public KString format(LocaleInfo locale, Object... arguments) throws KStringException
	{
		return format((IKStringInfoProvider) null, locale, arguments);
	}

	/**
	 * Null or empty arguments return this unchanged, with no formatting at all. Without a
	 * provider, the client session is tried first and then the application session, and either may
	 * also supply the locale. A given provider without a locale supplies it from its target
	 * language code. KString arguments become their resolved plain strings.
	 */
	public KString format(IKStringInfoProvider kstringInfoProvider, LocaleInfo locale, Object... arguments) throws KStringException
	{
		if (arguments == null || arguments.length == 0)
		{
			return this;
		}
		if (kstringInfoProvider == null)
		{
			IClientSessionGyro session = IClientSessionGyro.getSessionInstance();
			if (session != null)
			{
				kstringInfoProvider = session.getKStringInfoProvider();
				if (locale == null)
				{
					locale = session.getLocale();
				}
			}
			else
			{
				IAppSessionGyro appSession = IAppSessionGyro.getSessionInstance();
				if (appSession != null)
				{
					kstringInfoProvider = appSession.getKStringInfoProvider();
					if (locale == null)
					{
						locale = appSession.getLocale();
					}
				}
			}
		}
		else if (locale == null)
		{
			String localeCode = kstringInfoProvider.getTargetLanguageCode();
			if (localeCode != null)
			{
				locale = LocaleInfo.getLocaleInfo(localeCode);
			}
		}

		// Resolve any KStrings in arguments (on a copy of the arguments)
		Object[] originalArguments = arguments;
		// The argument array is cloned once, at the first KString found, so the caller's array is
		// left unchanged.
		for (int i = arguments.length; --i >= 0;)
		{
			if (arguments[i] instanceof KString)
			{
				if (arguments == originalArguments)
				{
					arguments = originalArguments.clone();
				}
				arguments[i] = ((KString) arguments[i]).getPLAINString(kstringInfoProvider);
			}
		}
		if (type == Type.PLAIN)
		{
			String text = Utilities.format(locale, getPLAINString(kstringInfoProvider), arguments);
			// PLAIN output has its tags resolved into the text, so the result is a plain KString
			// with no tags.
			return newPlainKString(text);
		}

		/*
		 * HTML KString format
		 */
		int length = tags.length;
		StringBuilder htmlBuilder;
		// With no tags the whole text is escaped; otherwise '\0' marks are placed and the text
		// around them is escaped.
		if (length == 0)
		{
			htmlBuilder = new StringBuilder(HTMLUtilities.escapeString(text, false));
		}
		else
		{
			htmlBuilder = new StringBuilder(text);
			// Mark tag positions
			int index = length;
			while (--index >= 0)
			{
				KStringTag<?> tag = tags[index];
				htmlBuilder.insert(tag.textPosition, '\0');
			}
			// Escape the text around the tag marks
			HTMLUtilities.escapeMarkedText(htmlBuilder);
		}

		// Wrap the format parameters of the text in \ufffc ... \ufffd, so that their values can be escaped as text
		int start = 0;
		StringBuilder parameterBuilder = new StringBuilder();
		Matcher parameterMatcher = PARAMETER_PATTERN.matcher(htmlBuilder);
		while (parameterMatcher.find())
		{
			int pos = parameterMatcher.start();
			int posEnd = parameterMatcher.end();
			parameterBuilder.append(htmlBuilder, start, pos).append('\ufffc').append(htmlBuilder, pos, posEnd).append('\ufffd');
			start = posEnd;
		}
		// With no match, htmlBuilder is left as it was.
		if (start > 0)
		{
			parameterBuilder.append(htmlBuilder, start, htmlBuilder.length());
			htmlBuilder.setLength(0); // clear instead of creating new object
			htmlBuilder.append(parameterBuilder);
		}
		if (length > 0)
		{
			// Replace tag marks with the tag HTML, wrapping its format parameters in \ufff9 ... \ufffb
			int positionMark = htmlBuilder.length();
			int index = length;
			while (--index >= 0)
			{
				parameterBuilder.setLength(0); // clear instead of creating new object
				// parameterBuilder serves first as the tag's scratch builder and then as the
				// wrapping buffer, hence the clearing before and after.
				String htmlTagText = tags[index].getHTMLString(parameterBuilder, kstringInfoProvider);
				parameterBuilder.setLength(0); // clear instead of creating new object
				int tagStart = 0;
				Matcher tagParameterMatcher = PARAMETER_PATTERN.matcher(htmlTagText);
				while (tagParameterMatcher.find())
				{
					int pos = tagParameterMatcher.start();
					int posEnd = tagParameterMatcher.end();
					parameterBuilder.append(htmlTagText, tagStart, pos).append('\ufff9').append(htmlTagText, pos, posEnd).append('\ufffb');
					tagStart = posEnd;
				}
				if (tagStart > 0)
				{
					parameterBuilder.append(htmlTagText, tagStart, htmlTagText.length());
					htmlTagText = parameterBuilder.toString();
				}
				// Marks are replaced from right to left, pairing with tags from last to first as
				// in the raw output methods.
				positionMark = htmlBuilder.lastIndexOf("\0", positionMark - 1);
				htmlBuilder.replace(positionMark, positionMark + 1, htmlTagText);
			}
		}
		// The delimiters are ordinary characters in the pattern, so the loops below expect them
		// around each substituted value and throw when an end delimiter is missing.
		StringBuilder formatBuilder = new StringBuilder(Utilities.format(locale, htmlBuilder.toString(), arguments));

		// Escape the formatted tag parameter values
		start = 0;
		int pos;
		// Each tag parameter value is escaped for attribute use, with its delimiters removed. The
		// search resumes after the inserted text, so the value is never scanned again.
		while ((pos = formatBuilder.indexOf("\ufff9", start)) >= 0)
		{
			int posEnd = formatBuilder.indexOf("\ufffb", pos + 1);
			if (posEnd < 0)
			{
				throw new KStringException("End delimiter for HTML tag parameter not found: " + formatBuilder.substring(pos + 1));
			}
			String escapedParameter = HTMLUtilities.escapeTagValueString(formatBuilder.substring(pos + 1, posEnd));
			start = pos + escapedParameter.length();
			formatBuilder.replace(pos, posEnd + 1, escapedParameter);
		}
		// Escape the formatted text parameter values
		start = 0;
		// Text parameter values are escaped the same way, with escapeString and flag true.
		while ((pos = formatBuilder.indexOf("\ufffc", start)) >= 0)
		{
			int posEnd = formatBuilder.indexOf("\ufffd", pos + 1);
			if (posEnd < 0)
			{
				throw new KStringException("End delimiter for HTML text parameter not found: " + formatBuilder.substring(pos + 1));
			}
			String escapedParameter = HTMLUtilities.escapeString(formatBuilder.substring(pos + 1, posEnd), true);
			start = pos + escapedParameter.length();
			formatBuilder.replace(pos, posEnd + 1, escapedParameter);
		}
		// The formatted markup is parsed again as HTML, so the tags are rebuilt from it, keeping
		// this KString's usesTags setting.
		return new KString(Type.HTML, formatBuilder.toString(), usesTags);
	}

	/**
	 * Always produces a plain KString, for an HTML KString too, where the result is its resolved
	 * plain text; no KStringException is declared.
	 */
	public KString formatPLAIN(Object... arguments)
	{
		return formatPLAIN((IKStringInfoProvider) null, (LocaleInfo) null, arguments);
	}

	public KString formatPLAIN(IKStringInfoProvider kstringInfoProvider, Object... arguments)
	{
		return formatPLAIN(kstringInfoProvider, (LocaleInfo) null, arguments);
	}

	public KString formatPLAIN(Locale locale, Object... arguments)
	{
		return formatPLAIN(null, (locale != null ? LocaleInfo.getLocaleInfo(locale) : null), arguments);
	}

	public KString formatPLAIN(IKStringInfoProvider kstringInfoProvider, Locale locale, Object... arguments)
	{
		return formatPLAIN(kstringInfoProvider, (locale != null ? LocaleInfo.getLocaleInfo(locale) : null), arguments);
	}

	public KString formatPLAIN(ILocaleString localeContext, Object... arguments)
	{
		IKStringInfoProvider kstringInfoProvider = null;
		LocaleInfo locale = null;
		if (localeContext != null)
		{
			kstringInfoProvider = localeContext.getKStringInfoProvider();
			locale = localeContext.getLocale();
		}
		return formatPLAIN(kstringInfoProvider, locale, arguments);
	}

	public KString formatPLAIN(IKStringInfoProvider kstringInfoProvider, ILocaleString localeContext, Object... arguments)
	{
		LocaleInfo locale = null;
		if (localeContext != null)
		{
			if (kstringInfoProvider == null)
			{
				kstringInfoProvider = localeContext.getKStringInfoProvider();
			}
			locale = localeContext.getLocale();
		}
		return formatPLAIN(kstringInfoProvider, locale, arguments);
	}

	public KString formatPLAIN(LocaleInfo locale, Object... arguments)
	{
		return formatPLAIN((IKStringInfoProvider) null, locale, arguments);
	}

	/**
	 * Same provider and locale fallback as format, but null or empty arguments do not return
	 * early: the resolved text always goes through Utilities.format into a new plain KString.
	 */
	public KString formatPLAIN(IKStringInfoProvider kstringInfoProvider, LocaleInfo locale, Object... arguments)
	{
		if (kstringInfoProvider == null)
		{
			IClientSessionGyro session = IClientSessionGyro.getSessionInstance();
			if (session != null)
			{
				kstringInfoProvider = session.getKStringInfoProvider();
				if (locale == null)
				{
					locale = session.getLocale();
				}
			}
			else
			{
				IAppSessionGyro appSession = IAppSessionGyro.getSessionInstance();
				if (appSession != null)
				{
					kstringInfoProvider = appSession.getKStringInfoProvider();
					if (locale == null)
					{
						locale = appSession.getLocale();
					}
				}
			}
		}
		else if (locale == null)
		{
			String localeCode = kstringInfoProvider.getTargetLanguageCode();
			if (localeCode != null)
			{
				locale = LocaleInfo.getLocaleInfo(localeCode);
			}
		}
		// Resolve any KStrings in arguments (on a copy of the arguments)
		Object[] originalArguments = arguments;
		// A null argument array is passed on to Utilities.format as is.
		if (arguments != null)
		{
			for (int i = arguments.length; --i >= 0;)
			{
				if (arguments[i] instanceof KString)
				{
					if (arguments == originalArguments)
					{
						arguments = originalArguments.clone();
					}
					arguments[i] = ((KString) arguments[i]).getPLAINString(kstringInfoProvider);
				}
			}
		}
		return newPlainKString(Utilities.format(locale, getPLAINString(kstringInfoProvider), arguments));
	}

	/**
	 * Forwards to each tag in array order; a null tag array does nothing.
	 */
	void resolve(KStringHolder holder, boolean resolveFlag, GEvent event)
	{
		if (tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				tag.resolve(holder, resolveFlag, event);
			}
		}
	}

	/**
	 * Each tag is resolved without the flag and without an event before it is verified; tag
	 * numbers start at 1.
	 */
	void verify(KStringHolder holder, PropVerification verification, String context)
	{
		if (tags != null)
		{
			int tagNumber = 0;
			for (KStringTag<?> tag : tags)
			{
				tag.resolve(holder, false, null);
				tagNumber++;
				tag.verify(holder, verification, context, tagNumber);
			}
		}
	}

	// Replaces the "oldName:" prefix of tag references by newName, keeping the ':'.
	boolean replaceReferencePrefix(String oldName, String newName)
	{
		// The ':' in the prefix keeps "Form1" from matching "Form10:x". With newName "Form2",
		// "Form1:name" becomes "Form2:name", because the substring from oldName.length() keeps the
		// ':'.
		String prefix = oldName + ":";
		boolean changed = false;
		for (KStringTag<?> tag : tags)
		{
			String reference = tag.getReference();
			if (reference != null && reference.startsWith(prefix))
			{
				// Uses |= so every matching tag is updated, not just the first.
				changed |= tag.setReference(newName + reference.substring(oldName.length()));
			}
		}
		return changed;
	}

	/**
	 * Collects the props referenced by tags that have both a reference and a reference class and
	 * that resolve through prop. The result is null, not an empty set, when there are none; the
	 * LinkedHashSet keeps tag order and drops duplicates.
	 */
	public final Set<IGProp<?>> getDirectReferencedTargetSet(IGProp<?> prop)
	{
		Set<IGProp<?>> targetSet = null;
		if (tags != null)
		{
			for (KStringTag<?> tag : tags)
			{
				String reference = tag.getReference();
				if (reference != null && tag.getReferenceClass() != null)
				{
					IGProp<?> referencedProp = prop.getPropFromReference(reference);
					if (referencedProp != null)
					{
						if (targetSet == null)
						{
							targetSet = new LinkedHashSet<IGProp<?>>();
						}
						targetSet.add(referencedProp);
					}
				}
			}
		}
		return targetSet;
	}

	private final Type type;
	/**
	 * Set only by the main constructor in designer mode; null otherwise.
	 */
	private String source;
	/**
	 * Text with all tags removed; each tag's textPosition indexes into it.
	 */
	private final String text;
	/**
	 * True only when tag processing was requested and tags were found, except for DEFAULT, where
	 * it is true with no tags.
	 */
	final boolean usesTags;
	/**
	 * Filled in parse order, so textPosition never decreases along the array; the mark-based
	 * output methods depend on this to pair marks with tags. Null only for EMPTY and other PLAIN
	 * instances made by the private constructor.
	 */
	private KStringTag<?>[] tags;
	/**
	 * Set once, under the instance lock in dispose.
	 */
	boolean disposed;
	int position;
	/**
	 * 0 until hashCode first runs.
	 */
	private int hashCodeCache;
}

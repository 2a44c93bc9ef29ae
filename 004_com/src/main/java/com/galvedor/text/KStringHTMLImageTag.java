package com.galvedor.text;

import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.SVGDefinition;
import com.galvedor.prop.image.SVGInfo;

import java.util.LinkedHashMap;

/**
 * The image tag of an HTML {@link KString}: <code>&lt;img src="images/logo" ...&gt;</code>. The <code>src</code>
 * attribute refers to an image definition of the application (an {@link IImageTarget}); an SVG image is put
 * inline in the HTML (with the width and height of the tag), another image gets the URL of its resource. A
 * <code>src</code> that is a URL (<code>http:</code>, <code>https:</code>, <code>data:</code>) is kept as it is.
 */
public class KStringHTMLImageTag extends KStringHTMLTag<IImageTarget>
{
	/**
	 * @param textPosition the position of the tag in the text of the KString
	 * @param tagIndex the index of the tag name in the supported tag names
	 * @param tagName the tag name as written in the source
	 * @param attributes the attributes
	 */
	KStringHTMLImageTag(int textPosition, int tagIndex, String tagName, LinkedHashMap<String, String> attributes)
	{
		super(textPosition, tagIndex, tagName, attributes, false, getImageReference(attributes));
	}

	private static String getImageReference(LinkedHashMap<String, String> attributes)
	{
		String src = (attributes != null) ? attributes.get("src") : null;
		return (src == null || src.isEmpty() || isURL(src)) ? null : src;
	}

	private static boolean isURL(String src)
	{
		String lower = src.toLowerCase();
		return lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("data:") || lower.startsWith("/");
	}

	@Override
	public Class<IImageTarget> getReferenceClass()
	{
		return IImageTarget.class;
	}

	@Override
	public boolean isReferenceTag()
	{
		return getReference() != null;
	}

	@Override
	public String getHTMLString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		String reference = getReference();
		if (reference == null)
		{
			return getHTMLTagText(builder, kstringInfoProvider);
		}
		IImageTarget target = getTarget(kstringInfoProvider);
		if (target == null && kstringInfoProvider instanceof IPropMgrInfoProvider)
		{
			target = ((IPropMgrInfoProvider) kstringInfoProvider).getImageTarget(reference);
		}
		if (target == null || !target.isImageTargetValid())
		{
			return getHTMLTagText(builder, kstringInfoProvider);
		}
		if (target instanceof SVGDefinition)
		{
			SVGInfo info = ((SVGDefinition) target).getSVGInfo();
			String svg = (info != null) ? info.getKStringSVG(this) : null;
			if (svg != null)
			{
				return svg;
			}
		}
		ClientImageData imageData = target.getClientImageData();
		String resource = (imageData != null) ? imageData.getDefaultResource() : null;
		if (resource == null)
		{
			return getHTMLTagText(builder, kstringInfoProvider);
		}
		return getResolvedTagText(builder, resource, kstringInfoProvider);
	}

	@Override
	public String getHTMLTagTextForEditor(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		// The editor shows the image, the reference is kept in the "data-src" attribute
		String reference = getReference();
		if (reference != null && kstringInfoProvider instanceof IPropMgrInfoProvider)
		{
			IImageTarget target = ((IPropMgrInfoProvider) kstringInfoProvider).getImageTarget(reference);
			ClientImageData imageData = (target != null) ? target.getClientImageData() : null;
			String resource = (imageData != null) ? imageData.getDefaultResource() : null;
			if (resource != null)
			{
				return getResolvedTagText(builder, resource, kstringInfoProvider);
			}
		}
		return getHTMLTagText(builder, kstringInfoProvider);
	}

	private String getResolvedTagText(StringBuilder builder, String resource, IKStringInfoProvider kstringInfoProvider)
	{
		String url = resource;
		if (!isURL(resource) && kstringInfoProvider != null)
		{
			url = kstringInfoProvider.getHTTPServer() + kstringInfoProvider.getResourcePrefix() + resource;
		}
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put("src", url);
		for (String name : new String[] { "alt", "title", "width", "height", "style", "class", "id" })
		{
			String value = getAttribute(name);
			if (value != null)
			{
				attributes.put(name, value);
			}
		}
		return appendTag(builder, attributes).toString();
	}

	@Override
	public String getPLAINString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		String alt = getAttribute("alt");
		return (alt != null) ? alt : "";
	}

	@Override
	public boolean willLoseFormatting()
	{
		return true;
	}
}

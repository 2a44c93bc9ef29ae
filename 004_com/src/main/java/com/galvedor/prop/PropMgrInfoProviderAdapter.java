package com.galvedor.prop;

import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * An {@link IPropMgrInfoProvider} without session context, to extend overriding what a session provides: URLs are
 * relative to the serving web server, texts are not translated, references are neither resolved nor added, no image
 * target or font is known and the device pixel ratio is 1. The SVG and custom CSS caches are kept here.
 */
public class PropMgrInfoProviderAdapter implements IPropMgrInfoProvider {

    private final HashMap<String, Integer> svgIDs = new HashMap<>();
    private final HashSet<String> cachedMediaQueries = new HashSet<>();

    /** Creates the adapter */
    public PropMgrInfoProviderAdapter() {
    }

    @Override
    public String getHTTPServer() {
        return "";
    }

    @Override
    public String getResourcePrefix() {
        return "";
    }

    @Override
    public String getTargetLanguageCode() {
        return null;
    }

    @Override
    public IImageTarget getImageTarget(final String reference) {
        return null;
    }

    @Override
    public boolean doAddReference() {
        return false;
    }

    @Override
    public boolean shouldResolve() {
        return false;
    }

    @Override
    public GProp<?> getResolveReferenceProperty() {
        return null;
    }

    @Override
    public double getDPR() {
        return 1.0;
    }

    @Override
    public boolean installFont(final String fontFamily) {
        return false;
    }

    @Override
    public boolean installFonts(final List<FontFiles> fontFiles) {
        return false;
    }

    /**
     * Gives an SVG source an ID, starting at 1, the same ID for the same source.
     */
    @Override
    public synchronized int cacheSVG(final String svg) {
        Integer id = svgIDs.get(svg);
        if (id == null) {
            id = svgIDs.size() + 1;
            svgIDs.put(svg, id);
        }
        return id;
    }

    /**
     * Records a media query as cached.
     */
    @Override
    public synchronized boolean cacheCustomCSS(final String mediaQuery) {
        return cachedMediaQueries.add(mediaQuery);
    }
}

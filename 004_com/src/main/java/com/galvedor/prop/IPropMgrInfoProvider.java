package com.galvedor.prop;

import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.text.IKStringInfoProvider;

import java.util.List;

/**
 * The context in which the properties of a session are written to the remote party: besides the text context
 * ({@link IKStringInfoProvider}), the resolving of references, images, fonts and the client caches.
 */
public interface IPropMgrInfoProvider extends IKStringInfoProvider {

    /**
     * Gets the image target of a reference, e.g. of an image tag in a text.
     *
     * @param reference the reference
     * @return the image target, null if the reference is not an image target
     */
    IImageTarget getImageTarget(String reference);

    /**
     * @return true if the references found in texts are added to the {@link #getResolveReferenceProperty() resolve
     *         reference property}
     */
    boolean doAddReference();

    /**
     * @return true if the references found in texts are resolved
     */
    boolean shouldResolve();

    /**
     * @return the property the references are resolved from, null if none
     */
    GProp<?> getResolveReferenceProperty();

    /**
     * @return the device pixel ratio of the client
     */
    double getDPR();

    /**
     * Installs a font family in the client.
     *
     * @param fontFamily the font family
     * @return true if the font is installed
     */
    boolean installFont(String fontFamily);

    /**
     * Installs fonts in the client.
     *
     * @param fontFiles the font files
     * @return true if the fonts are installed
     */
    boolean installFonts(List<FontFiles> fontFiles);

    /**
     * Caches an SVG image in the client.
     *
     * @param svg the SVG source
     * @return the ID of the cached SVG, the same for the same source
     */
    int cacheSVG(String svg);

    /**
     * Caches the custom CSS of a media query in the client.
     *
     * @param mediaQuery the media query
     * @return true if the CSS was not yet cached and must be sent
     */
    boolean cacheCustomCSS(String mediaQuery);
}

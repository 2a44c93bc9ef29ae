package com.galvedor.user;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * A profile picture of a user as an external sign-in provider reports it: either the URL of the
 * picture or the picture data itself, with its media type and, when known, its size in pixels.
 */
public class ProfilePictureInfo {

    private final URL url;
    private final String mediaType;
    private final int width;
    private final int height;
    private volatile byte[] data;

    /**
     * A picture at a URL whose size is not known.
     * @param url The URL of the picture.
     * @param mediaType The media type, for example <code>image/jpeg</code>.
     * @throws URISyntaxException If the URL is not a valid URI.
     * @throws MalformedURLException If the URL is not absolute or its protocol is not supported.
     */
    public ProfilePictureInfo( String url, String mediaType ) throws MalformedURLException, URISyntaxException {
        this( url, mediaType, -1, -1 );
    }

    /**
     * A picture at a URL.
     * @param url The URL of the picture.
     * @param mediaType The media type, for example <code>image/jpeg</code>.
     * @param width The width in pixels, or a negative value if not known.
     * @param height The height in pixels, or a negative value if not known.
     * @throws URISyntaxException If the URL is not a valid URI.
     * @throws MalformedURLException If the URL is not absolute or its protocol is not supported.
     */
    public ProfilePictureInfo( String url, String mediaType, int width, int height ) throws MalformedURLException, URISyntaxException {
        final URI uri = new URI( Objects.requireNonNull( url, "url is null" ) );
        if( !uri.isAbsolute() ) throw new MalformedURLException( "URL is not absolute: " + url );
        this.url = uri.toURL();
        this.mediaType = Objects.requireNonNull( mediaType, "mediaType is null" );
        this.width = width >= 0 ? width : -1;
        this.height = height >= 0 ? height : -1;
        this.data = null;
    }

    /**
     * A picture read from a stream, whose size is not known. The stream is read to its end but not closed.
     * @param in The stream of the picture data.
     * @param mediaType The media type, for example <code>image/jpeg</code>.
     * @throws IOException If reading the stream fails.
     */
    public ProfilePictureInfo( InputStream in, String mediaType ) throws IOException {
        this.url = null;
        this.mediaType = Objects.requireNonNull( mediaType, "mediaType is null" );
        this.width = -1;
        this.height = -1;
        this.data = in.readAllBytes();
    }

    /**
    Releases the picture data held in memory.
    */
    public void close() {
        data = null;
    }

    /**
    Sorts pictures by their size in pixels, the largest first; pictures of unknown size come last,
    keeping their order.
    @param pictures The pictures, or <code>null</code>.
    @return A new sorted array, or <code>null</code> if <code>pictures</code> is <code>null</code>.
    */
    public static ProfilePictureInfo[] sortLargestFirst( ProfilePictureInfo[] pictures ) {
        if( pictures == null ) return null;
        final ProfilePictureInfo[] sorted = pictures.clone();
        Arrays.sort( sorted, Comparator.comparingLong( ProfilePictureInfo::area ).reversed() );
        return sorted;
    }

    /** The number of pixels, or -1 if the size is not known. */
    private long area() {
        return width >= 0 && height >= 0 ? (long)width * height : -1L;
    }

    public int hashCode() {
        return Objects.hash( url != null ? url.toString() : null, mediaType, width, height ) * 31 + Arrays.hashCode( data );
    }

    public boolean equals( Object obj ) {
        if( this == obj ) return true;
        if( !( obj instanceof ProfilePictureInfo ) ) return false;
        final ProfilePictureInfo p = (ProfilePictureInfo)obj;
        return Objects.equals( url != null ? url.toString() : null, p.url != null ? p.url.toString() : null ) &&
               mediaType.equals( p.mediaType ) &&
               width == p.width &&
               height == p.height &&
               Arrays.equals( data, p.data );
    }

    public String toString() {
        String s = getClass().getName() + "[";
        if( url != null ) s += "url=" + url + ",";
        else {
            final byte[] d = data;
            s += d != null ? "data=" + d.length + " bytes," : "data=closed,";
        }
        s += "type=" + mediaType;
        if( width >= 0 && height >= 0 ) s += ",size=" + width + "x" + height;
        return s + "]";
    }

}

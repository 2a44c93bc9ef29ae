package com.galvedor.server.webthumbs;

/**
 * The state of the retrieval of a {@link WebThumbnail}.
 */
public enum WebThumbnailState {

    /** The thumbnail is created but its retrieval is not scheduled yet. */
    INITIALIZING,

    /** The retrieval of the thumbnail is scheduled. */
    PENDING,

    /** The thumbnail is being retrieved. */
    RETRIEVING,

    /** The thumbnail is available. */
    SUCCESS,

    /** The retrieval of the thumbnail failed. */
    ERROR,

    /** The thumbnail is disposed. */
    DISPOSED;
}

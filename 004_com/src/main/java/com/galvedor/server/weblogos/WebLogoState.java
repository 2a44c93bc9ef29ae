package com.galvedor.server.weblogos;

/**
 * The state of the retrieval of a {@link WebLogo}.
 */
public enum WebLogoState {

    /** The logo is created but its retrieval is not scheduled yet. */
    INITIALIZING,

    /** The retrieval of the logo is scheduled. */
    PENDING,

    /** The logo is being retrieved. */
    RETRIEVING,

    /** The logo is available. */
    SUCCESS,

    /** The retrieval of the logo failed. */
    ERROR,

    /** The logo is disposed. */
    DISPOSED;
}

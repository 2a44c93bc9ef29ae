package com.galvedor.server.webthumbs;

import java.io.IOException;

/**
 * Listener of the completion of the retrieval of a {@link WebThumbnail}, added with
 * {@link WebThumbnail#addListener(IWebThumbnailListener)} while the retrieval is pending or running.
 * It is called once, then removed.
 */
@FunctionalInterface
public interface IWebThumbnailListener {

    /**
     * Called when the retrieval of the thumbnail has completed or the thumbnail is disposed.
     *
     * @param thumbnail the web thumbnail
     * @param state the final state: {@link WebThumbnailState#SUCCESS}, {@link WebThumbnailState#ERROR} or
     *        {@link WebThumbnailState#DISPOSED}
     * @param exception the cause of the failure when the state is {@link WebThumbnailState#ERROR}, otherwise null
     */
    public void onCompleted(WebThumbnail thumbnail, WebThumbnailState state, IOException exception);
}

package com.galvedor.jetty;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Provide a way to customize web server web pages and provide customized index HTML for the various concurrent ports.
 *
 */
public interface IExternalBrowserPages {
    /**
     * Checks whether the request target is valid for the given port configuration.
     * @return true if the target is valid, otherwise false
     */
    public boolean isTargetValid(final PortConfig portconfig, final String requestURI);

    /**
     * Performs authentication of the request.
     * @return true if authorization is ok, false otherwise
     */
    public boolean doAuthenticate(final PortConfig portconfig, final String authorization);

    /**
     * Renders the page for the given port configuration into out. The originalURI and rootURL
     * strings are passed alongside the live request and response, so an implementation can read
     * the request or set response headers while writing.
     */
    public void print(final PortConfig portconfig, final PrintWriter out, final String originalURI, final String rootURL, final HttpServletRequest request, final HttpServletResponse response) throws IOException;

    /**
     * Loads file or web resource
     */
    public Object getFileOrResource(final String rootPath, final String resource);

    /**
     * Get customized index HTML file.
     * @return customized file instance
     */
    public File getCustomizedAppHTML(final File defaultIndexHtmlFile, final String dirFormat, final String cfgInIDE);
}

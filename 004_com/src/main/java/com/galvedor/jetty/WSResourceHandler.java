/*
 * Serves the web application's static files through Jetty from a root directory that must hold
 * iiziApp.html and iz/css/dir.css, or construction fails. handle adds CORS headers and delegates
 * to Jetty, which reads files through the factory chain built in newHttpContentFactory, with the
 * inner factory at its base. That factory maps a request path to a file: in development mode some
 * folders are rerouted to the development root, "/$name$" paths are looked up in rootsByName or
 * browserPages, and canonicalReplacements can swap the resolved file for another.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.http.content.FileMappingHttpContentFactory;
import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.PreCompressedHttpContentFactory;
import org.eclipse.jetty.http.content.ResourceHttpContent;
import org.eclipse.jetty.http.content.ValidatingCachingHttpContentFactory;
import org.eclipse.jetty.http.content.VirtualHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.Resources;

/**
 * Web server resource handler with custom resource and MIME type resolution.
 */

class WSResourceHandler extends ResourceHandler {
	/**
	 * First path segments that, in development mode, are served from the iiziRunDevel.root
	 * directory instead of the normal root.
	 */
	private static final Set<String> devFolderNames = Set.of("D", "common", "jsc", "jsr", "css", "jquery");
	
	private final Map<String,File> rootsByName;
	/**
	 * Keyed by canonical file; the value is served in place of the key file when the value exists.
	 */
	private final Map<File,File> canonicalReplacements;
	private final IWSFileProviderServer fileProvider;
	private final IExternalBrowserPages browserPages;
	private final ResourceHttpContent stylesheetContent;
	// The application's main page file, which must exist in the root directory:
	private final File indexFile;
	
	private final boolean dirAllowed;
	
	// Development environment root dir or null
	private File develRoot;
	
	WSResourceHandler (String rootPath, boolean dirAllowed, Map<String,File> rootsByName,
			Map<File,File> canonicalReplacements, IWSFileProviderServer fileProvider,
			IExternalBrowserPages browserPages) throws FileNotFoundException {
		super();
		this.browserPages = browserPages;
		this.rootsByName = rootsByName;
		this.canonicalReplacements = canonicalReplacements;
		this.fileProvider = fileProvider;
		File rootFile = new File(rootPath);
		indexFile = new File(rootFile, "iiziApp.html");
		if (!indexFile.isFile())
			throw new FileNotFoundException("The iiziApp.html file is not found");
		
		setBaseResource(WSHelper.toResource(rootFile));
		// Allow or disallow directory listing
		setDirAllowed(dirAllowed);
		// Will be used for stylesheetContent, if the directory listing is allowed:
		File defaultStylesheetFile = new File(rootFile, "iz/css/dir.css");
		if (!defaultStylesheetFile.isFile())
			throw new FileNotFoundException("The iz/css/dir.css stylesheet file is not found");
		
		this.dirAllowed = dirAllowed;
		Resource stylesheetResource = WSHelper.toResource(defaultStylesheetFile);
		setStyleSheet(stylesheetResource);
		this.stylesheetContent = new ResourceHttpContent(stylesheetResource, "text/css", ByteBufferPool.SIZED_NON_POOLING);
		
		// develRoot stays null outside development mode, which turns off the folder rerouting in
		// getContent.
		if (SystemConfig.isDevelopmentMode)
			develRoot = rootsByName.get("iiziRunDevel.root");
	}
	
	@Override
	public boolean handle (Request request, Response response, Callback callback) throws Exception {
		if (WSHelper.jettyDebug)
			ILog.INFO(getClass(), "> Handle  request: " + request.getHttpURI());
		
		// Headers are added before delegating, so they are present whether or not Jetty handles
		// the request.
		CorsFilter.addHeaders(request, response);
		
		boolean handled = super.handle(request, response, callback);
		
		if (WSHelper.jettyDebug)
			ILog.INFO(getClass(), "< Handled request = " + handled + ": " + request.getHttpURI());
		
		return handled;
	}
	
	@Override
	protected HttpContent.Factory newHttpContentFactory (ByteBufferPool.Sized bufferPool) {
		// The chain runs outermost first: a cache revalidated every second, precompressed
		// variants, the virtual directory stylesheet, optional memory mapping (only when a minimum
		// mapped size is set), then the custom lookup.
		WSResourceHttpContentFactory contentFactory = new WSResourceHttpContentFactory(getBaseResource(),
				getMimeTypes(), bufferPool);
		
		HttpContent.Factory memoryMappedFileFactory;
		int minMemoryMappedFileSize = getMinMappedFileSize();
		if (minMemoryMappedFileSize != 0)
			memoryMappedFileFactory = new FileMappingHttpContentFactory(contentFactory, minMemoryMappedFileSize,
					getMaxMappedFileSize());
		else
			memoryMappedFileFactory = contentFactory;
		
		VirtualHttpContentFactory virtualFactory = new VirtualHttpContentFactory(memoryMappedFileFactory,
				getStyleSheet(), "text/css", bufferPool);
		
		PreCompressedHttpContentFactory precompressedFactory = new PreCompressedHttpContentFactory(virtualFactory,
				getPrecompressedFormats());
		
		return new ValidatingCachingHttpContentFactory(precompressedFactory,
				Duration.ofSeconds(1L).toMillis(), bufferPool);
	}
	
	private class WSResourceHttpContentFactory implements HttpContent.Factory {
		private final MimeTypes mimeTypes;
		private final ByteBufferPool.Sized bufferPool;
		
		private WSResourceHttpContentFactory(Resource baseResource, MimeTypes mimeTypes, ByteBufferPool.Sized bufferPool) {
			this.mimeTypes = Objects.requireNonNull(mimeTypes);
			this.bufferPool = bufferPool;
		}
		
		@Override
		public HttpContent getContent (String pathInContext) throws IOException {
			if (pathInContext == null)
				return null;
			
			// Example: "/D/x.js" with start 1 finds the slash at 2, the folder "D" is in
			// devFolderNames, and the path becomes "/$iiziRunDevel.root$//D/x.js"; the double
			// slash is collapsed in resolveResource.
			if (develRoot != null) {
				// Development environment
				int lengthRootStart = 1;
				if (pathInContext.startsWith("/$iiziRunCustom.root$/"))
					lengthRootStart = RunConfigurationWebServer.customRootLength;
				else if (pathInContext.startsWith("/$iiziRunCustomized.root$/"))
					lengthRootStart = RunConfigurationWebServer.customizedRootLength;
				int slash = pathInContext.indexOf('/', lengthRootStart);
				if (slash > 0) {
					String folderName = pathInContext.substring(lengthRootStart, slash);
					if (devFolderNames.contains(folderName)) {
						// Reset the URL
						pathInContext = "/$iiziRunDevel.root$/"
								+ pathInContext.substring(lengthRootStart - 1);
					}
				}
			}
			
			try {
				// With directory listing on, any request for the Jetty listing stylesheet gets the
				// preloaded iz/css/dir.css content.
				if (dirAllowed && pathInContext.endsWith("/jetty-dir.css"))
					return stylesheetContent;
				
				// Try the decoded path first, then the path as given
				String realPathInContext = Utilities.decodeSpecialURIChars(pathInContext);
				if (WSHelper.jettyDebug)
					ILog.INFO(getClass(), "WSResourceHttpContentFactory.getContent: pathInContext = {}, decodedPath = {}"
							+ pathInContext, realPathInContext);
				
				// The decoded path is tried first; the raw path is the fallback, and null means
				// not found to the caller.
				Resource resource = resolveResource(realPathInContext);
				if (Resources.missing(resource)) {
					resource = resolveResource(pathInContext);
					if (Resources.missing(resource))
						return null;
				}
				
				Resource contentResource = resolveReplacement(resource);
				
				// The MIME type comes from the request path, not from a replacement file's name.
				return new ResourceHttpContent(contentResource, mimeTypes.getMimeByExtension(pathInContext), bufferPool);
			} catch (Throwable x) {
				// Any failure, including runtime errors, reaches the caller as an
				// InvalidPathException carrying the original cause.
				InvalidPathException ioe = new InvalidPathException(pathInContext, "Invalid PathInContext");
				ioe.initCause(x);
				throw ioe;
			}
		}
		
		@Override
		public String toString() {
			return "WSResourceHttpContentFactory@" + hashCode();
		}
		
		private Resource resolveResource (String pathInContext) {
			if (WSHelper.jettyDebug)
				ILog.INFO(getClass(), "getResource: path = {}", pathInContext);
			
			// Returning null here counts as missing for Resources.missing, so paths with a colon
			// or ".." are never served.
			if (pathInContext.indexOf(':') >= 0 || pathInContext.contains(".."))
				return null;
			while (pathInContext.contains("//"))
				pathInContext = pathInContext.replace("//", "/");
			
			if (fileProvider != null) {
				File file = fileProvider.getFileResourceFromExternalURL(pathInContext);
				if (file != null)
					return WSHelper.toResource(file);
			}
			
			// pathInContext starts with "/":
			if (pathInContext.startsWith("/$")) {
				int end;
				// Named paths have the form "/$name$" or "/$name$/path":
				end = pathInContext.indexOf('$', 2);
				if (end > 0) {
					String name = pathInContext.substring(2, end);
					// A bare "/$name$" is served only when that root is a regular file; a
					// directory falls through and yields null.
					if (end + 1 == pathInContext.length()) {
						// root is a file or directory - no trailing file and slash at the end:
						File file = rootsByName.get(name);
						if (file != null && file.isFile()) {
							return WSHelper.toResource(file);
						}
					} else if (pathInContext.charAt(end + 1) == '/') {
						String nextPath = pathInContext.substring(end + 2);
						File foundFile = null;
						// Find a root or jar file:
						File directory = rootsByName.get(name);
						if (directory != null) {
							// the directory found:
							if (!nextPath.isEmpty())
								foundFile = new File(directory, nextPath);
							else
								// A directory's resource:
								foundFile = directory;
							return WSHelper.toResource(foundFile);
						} else if (!nextPath.isEmpty()) {
							// A bundle or generated resource or a file:
							Object fileOrResource = browserPages.getFileOrResource(name, nextPath);
							if (fileOrResource != null) {
								if (fileOrResource instanceof WSJarResourceFile brow) {
									// Resource (from a Bundle or generated):
									return brow.newResource();								
								} else if (fileOrResource instanceof File file) {
									return WSHelper.toResource(file);									
								} else {
									ILog.WARNING(getClass(), "Resource " + nextPath
											+ " at location " + name + " is not URL or File", fileOrResource);
									return null;
								}
							}
						}
					}
				}
			}
			
			// Paths starting with "/izc" name a root directly
			if (pathInContext.startsWith("/izc")) {
				// The key is the whole path minus its leading slash, so "/izcx" looks up "izcx"
				// and a deeper path like "/izc/a" looks up "izc/a".
				String jsSymbolicName = pathInContext.substring(1);
				File directory = rootsByName.get(jsSymbolicName);
				if (directory != null)
					return WSHelper.toResource(directory);
			}
			
			return null;
		}
		
		/**
		 * Returns the replacement only when the canonical file has an entry and that file exists;
		 * otherwise, or on an I/O or path error, the original resource is returned.
		 */
		private Resource resolveReplacement (Resource resource) {
			Resource replacement = resource;
			Path path = resource.getPath();
			if (path != null) {
				try {
					File file = path.toFile();
					File replacementFile = canonicalReplacements.get(file.getCanonicalFile());
					if (replacementFile != null) {
						if (resource instanceof Closeable) {
							try {
								((Closeable)resource).close();
							} catch (IOException e) {
								// ignored
							}
						}
						Resource testReplacement = WSHelper.toResource(replacementFile);
						if (!Resources.missing(testReplacement))
							replacement = testReplacement;
					}
				} catch (IOException | InvalidPathException e) {
					// ignored
				}
			}
			return replacement;
		}
	}
}

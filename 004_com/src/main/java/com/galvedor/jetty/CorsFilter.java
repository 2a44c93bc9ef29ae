/*
 * Adds CORS response headers that echo the request's Origin, or "*" when it has none, and allow a
 * fixed set of methods and request headers with credentials. Registered on every path, the filter
 * adds these headers for plain REQUEST dispatches before passing the request down the chain. The
 * static overloads can also be called directly: the servlet overload skips "/iizi/" paths and,
 * when the caller flags an authentication response, turns a non-200 OPTIONS reply into 200. The
 * core Jetty Request/Response overload always adds the headers and has no path rules or status
 * rewrite.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

@SuppressWarnings("deprecation") 
class CorsFilter implements Filter
{
  /**
   * Only REQUEST dispatches are filtered, so forwarded, included, error and async dispatches get
   * no headers from this filter.
   */
  static void register(ServletContextHandler servletContextHandler)
  {
    FilterHolder fh = new FilterHolder(new CorsFilter());

    String filterPath = "/*";

    servletContextHandler.addFilter(fh,filterPath,EnumSet.of(DispatcherType.REQUEST));
  }
  
  /**
   * If either object is not an HTTP servlet type, nothing is added and no error is raised.
   */
  static void addHeaders(ServletRequest request, ServletResponse response, boolean isAuthenticationHeader)
  {
    if ((request instanceof HttpServletRequest httpServletRequest)&&(response instanceof HttpServletResponse httpServletResponse))
    {
      addHeaders(httpServletRequest,httpServletResponse,isAuthenticationHeader);
    }
  }

  static void addHeaders(HttpServletRequest request, HttpServletResponse response, boolean isAuthenticationHeader)
  {
    String path = request.getRequestURI();
    // Paths under "/iizi/" get no CORS headers at all, and their status is never rewritten.
    if (path.startsWith("/iizi/"))
    {
      return; // skipped for /iizi/ paths
    }

    // always authorize
    
    String originHeader = request.getHeader("Origin");
    if (originHeader==null)
      originHeader = "*";
    
    // This branch applies only to OPTIONS when the caller passes true. Example: a preflight that
    // has already been given status 401 is changed to 200 with Allow-Origin "*", dropping the
    // echoed Origin. A request already at 200 keeps its echoed Origin.
    if (isAuthenticationHeader&&"OPTIONS".equals(request.getMethod()))
    {
      int statusCode = response.getStatus();
      if (statusCode!=HttpServletResponse.SC_OK)
      {
        originHeader = "*";
        response.setStatus(HttpServletResponse.SC_OK);
        if (WSHelper.jettyDebug)
          ILog.WARNING(CorsFilter.class,"OPTIONS request with isAuthenticationHeader="+isAuthenticationHeader+", initial HTTP status code = "+statusCode+", modified to "+HttpServletResponse.SC_OK+" = OK, request: "+request);
      }
    }
    
    String headersList = "X-Requested-With,Content-Type,Authorization,Accept,Origin";

    // Example: "/iizi-push/poll" advertises
    // "X-Requested-With,Content-Type,Authorization,Accept,Origin,X-iizi".
    if (path.startsWith("/iizi-push/"))
      headersList += ",X-iizi";

    // setHeader replaces any value set earlier, so calling this more than once leaves one copy of
    // each header.
    response.setHeader("Access-Control-Allow-Origin",originHeader);
    response.setHeader("Access-Control-Allow-Methods","GET,POST,HEAD,OPTIONS"); // OPTIONS is for preflighted calls
    response.setHeader("Access-Control-Allow-Headers",headersList);
    response.setHeader("Access-Control-Allow-Credentials","true");

    if (WSHelper.jettyDebug)
      ILog.INFO(CorsFilter.class,"Adding CORS response headers (isAuthenticationHeader="+isAuthenticationHeader+") for request: "+request+" --> "+request.getRequestURI());
  }

  @SuppressWarnings("exports")
  static void addHeaders(Request request, Response response)
  {
    HttpFields.Mutable responseHeaders = response.getHeaders();

    // always authorize

    String originHeader = request.getHeaders().get(HttpHeader.ORIGIN);
    if (originHeader==null)
      originHeader = "*";
    
    String headersList = "X-Requested-With,Content-Type,Authorization,Accept,Origin";

    // put replaces existing values, so repeated calls do not duplicate headers.
    responseHeaders.put("Access-Control-Allow-Origin",originHeader);
    responseHeaders.put("Access-Control-Allow-Methods","GET,POST,HEAD,OPTIONS"); // OPTIONS is for preflighted calls
    responseHeaders.put("Access-Control-Allow-Headers",headersList);
    responseHeaders.put("Access-Control-Allow-Credentials","true");

    if (WSHelper.jettyDebug)
      ILog.INFO(CorsFilter.class,"Adding CORS response headers for request: "+request+" --> "+request.getHttpURI().asString());
  }
  
  
  /**
   * The constructor is private, so instances come only from register.
   */
  private CorsFilter()
  {
  }
  @Override
  public void init(FilterConfig filterConfig)
  {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    // Headers are set before the chain runs, so they are already in place if downstream code
    // commits the response. Passing false means the OPTIONS status rewrite never happens here.
    addHeaders(request,response,false);
    chain.doFilter(request,response);
  }

  @Override
  public void destroy()
  {
  }
}

/*
 * Stand-in for a servlet container's request: it lets the upload code run without a container,
 * as RFC1867ServletRequest.main does. It carries request headers from a Properties and a posted
 * body from an InputStream; every member the upload code does not call gives a plain default.
 */
package com.calbedor.bbs.plad.upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * getContentType, getCharacterEncoding and getParameter return null here even when the matching
 * header is set. Callers must read such values through getHeader or getContentLength, the two
 * members that use m_headers.
 */
public class Request implements HttpServletRequest {

	/**
	 * Request headers.
	 */
	private Properties m_headers = new Properties();

	/**
	 * The posted body.
	 */
	private InputStream m_isBody;

	/**
	 * Set the request headers.
	 *
	 * @param headers java.util.Properties
	 */
	public void setHeaders(Properties headers) {
		// Only the reference is kept, so later changes to the given Properties show through
		// getHeader. A null here makes every later getHeader or getContentLength call throw
		// NullPointerException.
		m_headers = headers;
	}

	/**
	 * Set the stream of the posted body.
	 *
	 * @param isBody java.io.InputStream
	 */
	public void setInputStream(InputStream isBody) {
		m_isBody = isBody;
	}

	public String getHeader(String strName) {
		// Properties lookups match the key exactly, so "content-length" does not find a
		// "Content-Length" entry. A missing key gives null.
		return m_headers.getProperty(strName);
	}

	/**
	 * @return the Content-Length header, -1 when there is none.
	 */
	public int getContentLength() {
		String strLength = getHeader("Content-Length");
		// Example: " 571 " gives 571 after trim. A missing header gives -1. A value such as "abc",
		// or one beyond Integer.MAX_VALUE, throws NumberFormatException.
		return strLength == null ? -1 : Integer.parseInt(strLength.trim());
	}

	public ServletInputStream getInputStream() throws IOException {
		// Each call makes a new wrapper over the same m_isBody, so all wrappers share one read
		// position. Bulk reads fall back to InputStream's loop over read(), and closing a wrapper
		// leaves m_isBody open.
		return new ServletInputStream() {
			public int read() throws IOException {
				// Passes end of stream through as -1. Throws NullPointerException if
				// setInputStream was never called.
				return m_isBody.read();
			}
		};
	}

	/**
	 * @return "POST", since it carries a posted body.
	 */
	public String getMethod() {
		return "POST";
	}

	public String getAuthType() {
		return null;
	}

	public Cookie[] getCookies() {
		return null;
	}

	/**
	 * Always -1, the servlet API's value for a missing header, even when m_headers holds the name.
	 */
	public long getDateHeader(String strName) {
		return -1;
	}

	/**
	 * Null rather than an empty Enumeration, so a caller must test for null before iterating.
	 */
	public Enumeration getHeaders(String strName) {
		return null;
	}

	public Enumeration getHeaderNames() {
		return null;
	}

	/**
	 * Always -1 as well, so getIntHeader("Content-Length") never sees a set length and
	 * getContentLength must be used instead.
	 */
	public int getIntHeader(String strName) {
		return -1;
	}

	public String getPathInfo() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getContextPath() {
		return null;
	}

	/**
	 * RFC1867ServletRequestTest overrides this in an anonymous subclass to supply a query string.
	 */
	public String getQueryString() {
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String strRole) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public String getRequestedSessionId() {
		return null;
	}

	public String getRequestURI() {
		return null;
	}

	public StringBuffer getRequestURL() {
		return null;
	}

	public String getServletPath() {
		return null;
	}

	public HttpSession getSession(boolean bIsCreate) {
		return null;
	}

	/**
	 * No session is ever created, even by the no-argument form.
	 */
	public HttpSession getSession() {
		return null;
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public Object getAttribute(String strName) {
		return null;
	}

	public Enumeration getAttributeNames() {
		return null;
	}

	public String getCharacterEncoding() {
		return null;
	}

	/**
	 * The value is discarded, so getCharacterEncoding still returns null afterwards.
	 */
	public void setCharacterEncoding(String strEnc) {
	}

	public String getContentType() {
		return null;
	}

	public String getParameter(String strName) {
		return null;
	}

	public Enumeration getParameterNames() {
		return null;
	}

	public String[] getParameterValues(String strName) {
		return null;
	}

	public Map getParameterMap() {
		return null;
	}

	public String getProtocol() {
		return null;
	}

	public String getScheme() {
		return null;
	}

	public String getServerName() {
		return null;
	}

	public int getServerPort() {
		return -1;
	}

	public BufferedReader getReader() throws IOException {
		return null;
	}

	public String getRemoteAddr() {
		return null;
	}

	public String getRemoteHost() {
		return null;
	}

	/**
	 * Attributes are not stored, so getAttribute returns null right after this call.
	 */
	public void setAttribute(String strName, Object obj) {
	}

	public void removeAttribute(String strName) {
	}

	public Locale getLocale() {
		return null;
	}

	public Enumeration getLocales() {
		return null;
	}

	public boolean isSecure() {
		return false;
	}

	public RequestDispatcher getRequestDispatcher(String strPath) {
		return null;
	}

	public String getRealPath(String strPath) {
		return null;
	}
}

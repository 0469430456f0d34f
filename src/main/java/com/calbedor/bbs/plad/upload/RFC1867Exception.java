package com.calbedor.bbs.plad.upload;

/**
 * Exception raised while processing RFC1867 uploads.
 */
public class RFC1867Exception extends RuntimeException {

	/**
	 * RootCause.
	 */
	private Exception m_RootCause = null;

	/**
	 * RFC1867Exception.
	 */
	public RFC1867Exception() {
	}

	/**
	 * RFC1867Exception.
	 * @param cause java.lang.Exception
	 */
	public RFC1867Exception(Exception cause) {
		super(cause.toString());
		m_RootCause = cause;
	}

	/**
	 * RFC1867Exception.
	 * @param detailMessage java.lang.String
	 */
	public RFC1867Exception(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Get RootCause.
	 * @return java.lang.Exception
	 */
	public Exception getRootCause() {
		return m_RootCause;
	}
}

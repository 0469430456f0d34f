package com.calbedor.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL decoding in a named charset.
 */
public class URLCoder {

	/**
	 * Decode a URL-encoded string: '+' becomes a space and each %XX a byte, the bytes read in enc.
	 *
	 * @param s java.lang.String
	 * @param enc charset name
	 * @return java.lang.String
	 * @exception UnsupportedEncodingException when enc is unknown or s holds a malformed escape
	 */
	public static String decode(String s, String enc) throws UnsupportedEncodingException {
		try {
			return URLDecoder.decode(s, enc);
		} catch (IllegalArgumentException iae) {
			throw new UnsupportedEncodingException(iae.getMessage());
		}
	}
}

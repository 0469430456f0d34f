/*
 * Drives RFC1867Processer.process with in-memory Request objects. post fills a Request with
 * headers and a body, parts runs process into a fresh Hashtable keyed by field name with the
 * temporary folder as store, and failure returns what process throws. The tests cover rejected
 * requests, a nested multipart/mixed field dropped while the fields around it survive, and main on
 * the sample files. post is static and package-visible so RFC1867ServletRequestTest builds its
 * requests with it too.
 */
package com.calbedor.bbs.plad.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RFC1867ProcesserTest {

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so stored parts never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Fill req as a POST of body; a null header is left out.
	 */
	static Request post(Request req, String strContentType, String strLength, byte[] body) {
		Properties headers = new Properties();
		if (strContentType != null) {
			headers.setProperty("Content-Type", strContentType);
		}
		if (strLength != null) {
			headers.setProperty("Content-Length", strLength);
		}
		req.setHeaders(headers);
		req.setInputStream(new ByteArrayInputStream(body));
		return req;
	}

	static Request post(Request req, String strContentType, byte[] body) {
		// Content-Length is taken from the real byte count, so a 10-byte body sends "10".
		return post(req, strContentType, String.valueOf(body.length), body);
	}

	/**
	 * Run process() on a request and return its parts.
	 */
	private Hashtable parts(Request req) {
		Hashtable parts = new Hashtable();
		new RFC1867Processer().process(req, parts, m_tmp.getRoot().getPath());
		return parts;
	}

	/**
	 * Run process() on a request and say what it throws.
	 */
	private Exception failure(Request req) {
		try {
			parts(req);
		} catch (Exception e) {
			return e;
		}
		// fail throws, so the return only satisfies the compiler.
		fail("no exception");
		return null;
	}

	@Test
	public void badRequestsEndInTheirExceptions() {
		// The body has no closing boundary and ends inside the value "va", so once the headers
		// pass, the parser runs out of input.
		byte[] body = "--AaB03x\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nva".getBytes();
		assertTrue(failure(post(new Request(), null, body)) instanceof NullPointerException);
		assertEquals("\"text/plain\" isn't multipart/form-dataormultipart/mixed",
		        failure(post(new Request(), "text/plain", body)).getMessage());
		// A null length leaves the header out, so Request.getContentLength returns -1.
		assertEquals("unknown size",
		        failure(post(new Request(), "multipart/form-data; boundary=AaB03x", null, body)).getMessage());
		assertEquals("missing boundary",
		        failure(post(new Request(), "multipart/form-data", body)).getMessage());
		Exception e = failure(post(new Request(), "multipart/form-data; boundary=AaB03x", body));
		// With valid headers, the truncated body is expected to fail as RFC1867Exception rather
		// than a general exception.
		assertTrue(e instanceof RFC1867Exception);
		assertEquals("Unexpected EOF", e.getMessage());
	}

	@Test
	public void mixedFieldIsSkipped() {
		// The pics part holds a nested multipart/mixed body with its own boundary BbC04y, which
		// holds two file parts.
		String strMixed = "--AaB03x\r\n"
		        + "Content-Disposition: form-data; name=\"field1\"\r\n\r\n"
		        + "Joe Blow\r\n"
		        + "--AaB03x\r\n"
		        + "Content-Disposition: form-data; name=\"pics\"\r\n"
		        + "Content-Type: multipart/mixed; boundary=BbC04y\r\n\r\n"
		        + "--BbC04y\r\n"
		        + "Content-Disposition: attachment; filename=\"file1.txt\"\r\n"
		        + "Content-Type: text/plain\r\n\r\n"
		        + "... contents of file1.txt ...\r\n"
		        + "--BbC04y\r\n"
		        + "Content-Disposition: attachment; filename=\"file2.gif\"\r\n"
		        + "Content-Type: image/gif\r\n\r\n"
		        + "...contents of file2.gif...\r\n"
		        + "--BbC04y--\r\n";
		String strAfter = "--AaB03x\r\n"
		        + "Content-Disposition: form-data; name=\"field2\"\r\n\r\n"
		        + "after\r\n";
		String strType = "multipart/form-data; boundary=AaB03x";
		Hashtable parts = parts(post(new Request(), strType, (strMixed + "--AaB03x--\r\n").getBytes()));
		// With the nested part last, only field1 is kept.
		assertEquals(1, parts.size());
		assertEquals("Joe Blow", ((RFC1867FormPart) parts.get("field1")).getString());
		parts = parts(post(new Request(), strType, (strMixed + strAfter + "--AaB03x--\r\n").getBytes()));
		// field2 after the nested part is still read, so parsing picks up the outer boundary again
		// after the inner closing delimiter.
		assertEquals(2, parts.size());
		assertEquals("Joe Blow", ((RFC1867FormPart) parts.get("field1")).getString());
		assertEquals("after", ((RFC1867FormPart) parts.get("field2")).getString());
	}

	@Test
	public void mainPrintsTheSampleParts() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The directory does not exist beforehand, and the test expects main to create it.
		File fTemp = new File(m_tmp.getRoot(), "parts");
		System.setOut(new PrintStream(printed, true));
		try {
			// The path is relative, so the test must run with the project root as working
			// directory.
			RFC1867Processer.main(new String[] { "sample/body.txt", fTemp.getPath() });
		} finally {
			// Restored in finally, so a failing main cannot leave System.out redirected for later
			// tests.
			System.setOut(out);
		}
		assertTrue(fTemp.isDirectory());
		String strPrinted = printed.toString();
		assertTrue(strPrinted, strPrinted.contains("MyFile=MyFile:571"));
		assertTrue(strPrinted, strPrinted.contains("title=title:13"));
	}
}

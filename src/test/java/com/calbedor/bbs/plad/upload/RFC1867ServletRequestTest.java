/*
 * Checks RFC1867ServletRequest over bodies built by part and wrap. part appends one GBK-headed
 * part, and wrap closes the body, feeds it through RFC1867ProcesserTest.post to a Request whose
 * query string is overridden, and wraps it with the temporary folder as store. The tests expect
 * query values to be merged with body fields, small file parts to stay in memory and large ones to
 * spill into the folder without touching other files, failed writes to be thrown, and main to
 * print the sample parts.
 */
package com.calbedor.bbs.plad.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.bbs.plad.StringUtil;

public class RFC1867ServletRequestTest {

	private static final String BOUNDARY = "---------------------------7d31eb20780192";

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Append one form-data part; a null file name makes a text field.
	 */
	private static void part(ByteArrayOutputStream body, String strName, String strFileName,
	        byte[] value) throws IOException {
		// Headers are written in GBK. A file part also gets a filename and a Content-Type line,
		// while a text field gets neither.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + strName + "\""
		        + (strFileName == null ? "" : "; filename=\"" + strFileName + "\"\r\nContent-Type: application/octet-stream")
		        + "\r\n\r\n").getBytes("GBK"));
		// The value is written as raw bytes, so binary content passes through unchanged.
		body.write(value);
		body.write("\r\n".getBytes());
	}

	/**
	 * Wrap a multipart POST of body, whose container gives strQuery as its query string.
	 */
	private RFC1867ServletRequest wrap(ByteArrayOutputStream body, final String strQuery) throws IOException {
		// wrap appends the closing delimiter to body, so it must come after the last part call.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes());
		Request req = new Request() {
			public String getQueryString() {
				return strQuery;
			}
		};
		RFC1867ProcesserTest.post(req, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
		return new RFC1867ServletRequest(req, m_tmp.getRoot().getPath());
	}

	@Test
	public void fieldsAndQueryValues() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "title", null, "中文标题".getBytes("GBK"));
		part(body, "tag", null, "a".getBytes());
		part(body, "tag", null, "b".getBytes());
		// name holds the GBK escapes of two Chinese characters, and bad holds a malformed escape.
		RFC1867ServletRequest req = wrap(body, "page=2&tag=q&name=%D6%D0%CE%C4&bad=%zz");

		assertEquals("中文标题", req.getParameter("title"));
		// Query values come first, then body values in body order.
		assertArrayEquals(new String[] { "q", "a", "b" }, req.getParameterValues("tag"));
		assertEquals("2", req.getParameter("page"));
		assertEquals("中文", req.getParameter("name"));
		// A query value that fails to decode is dropped instead of being kept raw.
		assertNull(req.getParameter("bad"));
	}

	@Test
	public void filesInMemoryAndInTheTemporaryFolder() throws Exception {
		// The 256 bytes cover every byte value from 0 to 255.
		byte[] small = new byte[256];
		for (int i = 0; i < small.length; i++) {
			small[i] = (byte) i;
		}
		byte[] big = new byte[10000];
		// The fixed seed gives the same 10000 bytes on every run.
		new Random(1867).nextBytes(big);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "small", "small.bin", small);
		part(body, "big", "big.bin", big);
		// Files another process keeps in the same temporary folder.
		for (int i = 0; i < 256; i++) {
			// Names come from int2hex, for example i=10 gives "0000000A.tmp". The check at the end
			// proves that spilling "big" overwrote none of them.
			Files.write(new File(m_tmp.getRoot(), StringUtil.int2hex(i) + ".tmp").toPath(), small);
		}
		RFC1867ServletRequest req = wrap(body, null);

		RFC1867FormPart rfSmall = req.getFormPart("small");
		assertTrue(rfSmall.isInMemory());
		File fSmall = m_tmp.newFile("small.out");
		rfSmall.writeTo(fSmall);
		assertArrayEquals(small, Files.readAllBytes(fSmall.toPath()));

		// getParameter on a file part gives its bytes decoded as GBK.
		assertEquals(new String(big, "GBK"), req.getParameter("big"));
		RFC1867FormPart rfBig = req.getFormPart("big");
		assertFalse(rfBig.isInMemory());
		assertEquals(m_tmp.getRoot(), rfBig.getStore().getParentFile());
		File fBig = m_tmp.newFile("big.out");
		rfBig.writeTo(fBig);
		assertArrayEquals(big, Files.readAllBytes(fBig.toPath()));
		for (int i = 0; i < 256; i++) {
			assertArrayEquals(small, Files.readAllBytes(new File(m_tmp.getRoot(), StringUtil.int2hex(i) + ".tmp").toPath()));
		}
	}

	@Test
	public void failedWritesAreThrown() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "small", "small.bin", new byte[256]);
		RFC1867FormPart rfSmall = wrap(body, null).getFormPart("small");
		try {
			// The parent directory "missing" does not exist, so opening the file fails.
			rfSmall.writeTo(new File(m_tmp.getRoot(), "missing/small.out"));
			fail();
		} catch (FileNotFoundException e) {
		}
		// Writing to an already closed stream must raise IOException from writeTo.
		FileOutputStream closed = new FileOutputStream(m_tmp.newFile("closed.out"));
		closed.close();
		try {
			rfSmall.writeTo(closed);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void mainPrintsTheSampleParts() {
		PrintStream out = System.out;
		// Saved so that the finally can restore it if main changes this shared static.
		String strEncoding = RFC1867InputStream.POST_ENCODING;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The arguments are a directory, then a header file and a body file inside it.
			RFC1867ServletRequest.main(new String[] { "sample", "headers.properties", "body.txt" });
		} finally {
			System.setOut(out);
			RFC1867InputStream.POST_ENCODING = strEncoding;
		}
		String strPrinted = printed.toString();
		assertTrue(strPrinted, strPrinted.contains("MyFile=MyFile:571"));
		assertTrue(strPrinted, strPrinted.contains("notes.txt:571"));
	}
}

/*
 * Pins the results of StringUtil's static helpers with fixed inputs and boundary cases: hex
 * formatting and parsing, HTML escaping, GBK URL coding, mapping numeric ids to directory paths,
 * dotted IPv4 to a number, point-based rank names and small form-display helpers. The test methods
 * share no state, so each can run alone.
 */
package com.calbedor.bbs.plad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void hex() {
		// Only the low 8 bits are kept: 0x1A5 gives "A5", as two upper-case digits.
		assertEquals("A5", StringUtil.byte2hex(0x1A5));
		// Starting at index 1, the leading 0x01 is skipped and the two bytes 0xAB and 0x7F give
		// "AB7F".
		assertEquals("AB7F", StringUtil.bytesToHex(new byte[] { 0x01, (byte) 0xAB, 0x7F }, 1, 2));
		assertEquals("FFFFFFFF", StringUtil.int2hex(-1));
		// Output is padded to eight digits: 0x12ABCD gives "0012ABCD".
		assertEquals("0012ABCD", StringUtil.int2hex(0x12ABCD));
		assertEquals("FFFF", StringUtil.short2hex(-1));
		// Only the low 16 bits are kept: 0x12345 gives "2345".
		assertEquals("2345", StringUtil.short2hex(0x12345));
		assertEquals(31, StringUtil.hex2int("1f"));
		assertEquals(-1, StringUtil.hex2int("FFFFFFFF"));
		// Only the first eight digits count: "123456789" gives 0x12345678 and the ninth digit is
		// ignored.
		assertEquals(0x12345678, StringUtil.hex2int("123456789"));
		assertEquals(65535, StringUtil.hex2short("FFFF"));
		// hex2short is unsigned and reads four digits in either case: "FFFF" gives 65535 and
		// "abcde" gives 0xABCD.
		assertEquals(0xABCD, StringUtil.hex2short("abcde"));
	}

	@Test
	public void html() {
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;",
		        StringUtil.escapeHtml("<a href=\"x\">&</a>"));
		assertEquals("&copy;&reg;&yen;", StringUtil.escapeHtml("\u00A9\u00AE\u00A5"));
		// CR LF becomes "<br>" followed by the line break. In a run of three spaces the first
		// stays and the other two become "&nbsp;".
		assertEquals("a<br>\r\nb a &nbsp;&nbsp;b", StringUtil.escapeHtml("a\r\nb a   b"));
		assertEquals("a<br>\nb", StringUtil.escapeHtmlCR("a\nb"));
		// Only angle brackets are escaped here, while the quote and the ampersand pass through
		// unchanged.
		assertEquals("&lt;b&gt;\"&&lt;/b&gt;", StringUtil.escapeHtmlTag("<b>\"&</b>"));
		assertNull(StringUtil.escapeHtml(null));
		assertNull(StringUtil.escapeHtmlCR(null));
		assertNull(StringUtil.escapeHtmlTag(null));
	}

	@Test
	public void gbkUrlCoding() {
		String strEncoded = StringUtil.URLGBKEncode("中文 a-b");
		// Each Chinese character becomes two GBK bytes as %XX escapes, the space becomes '+', and
		// '-' stays literal.
		assertEquals("%D6%D0%CE%C4+a-b", strEncoded);
		assertEquals("中文 a-b", StringUtil.URLGBKDecode(strEncoded));
		assertEquals("aA b", StringUtil.URLGBKDecode("a%41+b"));
		// A malformed or cut-off escape stops decoding and keeps only the text before it:
		// "ab%zzcd" and "ab%4" both give "ab".
		assertEquals("ab", StringUtil.URLGBKDecode("ab%zzcd"));
		assertEquals("ab", StringUtil.URLGBKDecode("ab%4"));
		assertNull(StringUtil.URLGBKDecode(null));
	}

	@Test
	public void paths() {
		String s = File.separator;
		// The top byte of 0x7F123456 is dropped, and each lower byte becomes a two-digit directory
		// level: 12, 34, 56.
		assertEquals(s + "12" + s + "34" + s + "56", StringUtil.id2file(0x7F123456));
		// id2path leaves out the last byte: 0x123456 gives only the levels 12 and 34.
		assertEquals(s + "12" + s + "34", StringUtil.id2path(0x123456));
		assertEquals("12,34", StringUtil.getPathIDs("/12//34/"));
		// Non-digits are stripped inside a segment ("1x2" gives "12"). Segments with no digits,
		// and empty segments, are dropped.
		assertEquals("12,3", StringUtil.getPathIDs("a/1x2/3"));
		assertNull(StringUtil.getPathIDs(null));
	}

	@Test
	public void ip2number() {
		assertEquals(4294967295L, StringUtil.ip2number("255.255.255.255"));
		assertEquals(-1, StringUtil.ip2number("1.2.3"));
		assertEquals(-1, StringUtil.ip2number("1.2.3.256"));
		assertEquals(-1, StringUtil.ip2number("1.2.x.4"));
		assertEquals(-1, StringUtil.ip2number(null));
	}

	@Test
	public void militaryRank() {
		// Any score below 100, negatives included, maps to the lowest rank. The next asserts pin
		// the 100 and 100000 boundaries.
		assertEquals("列兵", StringUtil.getMilitaryRank(-5));
		assertEquals("列兵", StringUtil.getMilitaryRank(99));
		assertEquals("上等兵", StringUtil.getMilitaryRank(100));
		assertEquals("上将", StringUtil.getMilitaryRank(99999));
		assertEquals("一级上将", StringUtil.getMilitaryRank(100000));
	}

	@Test
	public void displayHelpers() {
		assertEquals("无标题", StringUtil.truncation("", 5));
		assertEquals("abc", StringUtil.truncation("abc", 5));
		// A title longer than the limit of 5 keeps four characters and gets "...".
		assertEquals("abcd...", StringUtil.truncation("abcdefgh", 5));
		assertEquals("selected", StringUtil.getSelected(1, 1));
		assertEquals("", StringUtil.getSelected(1, 2));
		assertEquals("selected", StringUtil.getSelected("a", "a"));
		// Two nulls count as not selected.
		assertEquals("", StringUtil.getSelected(null, null));
		assertEquals(12, StringUtil.parseInt("12"));
		assertEquals(0, StringUtil.parseInt("x"));
		assertTrue(StringUtil.isEmpty(" \t\n"));
		assertTrue(StringUtil.isEmpty(null));
		assertFalse(StringUtil.isEmpty(" a "));
	}
}

/*
 * Static text helpers that turn integers and bytes into uppercase hex strings and back, escape
 * text for HTML output, URL-encode and decode through GBK bytes, map ids to hex directory paths,
 * parse IPv4 addresses and map point totals to rank labels. The hex writers all index the shared
 * DIGITS table. URLGBKEncode relies on the dontNeedEncoding table, which the static block fills
 * when the class loads. No method keeps state between calls, so they may be called in any order.
 */
package com.calbedor.bbs.plad;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Only static members; the private constructor keeps the class from being instantiated.
 */
public final class StringUtil {
	private StringUtil() {
	}

	private static final NumberFormat N_FORMAT = NumberFormat.getInstance();
	/**
	 * Index n gives the uppercase hex digit for n, so every writer masks its nibble with 0xf
	 * before the lookup.
	 */
	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static final int DIGITS_0 = '0'; // 48
	private static final int DIGITS_A = 'A'; // 65

	private static final int DIGITSA9 = DIGITS_A - 58; // 'A' - ('9' + 1) = 7

	/**
	 * Converts the low byte of a value to two hex digits.
	 * 
	 * @param value
	 * @return String
	 */
	public static String byte2hex(int value) {
		char[] buff = new char[2];
		// Only bits 4-7 and 0-3 are used, so 0x1A5 gives "A5".
		buff[0] = DIGITS[(value >>> 4) & 0xf];
		buff[1] = DIGITS[(value) & 0xf];
		return new String(buff, 0, 2);
	}

	public static final String bytesToHex(byte[] buf, int off, int len) {
		char[] out = new char[len * 2];
		int outPos = 0;
		for (int i = 0; i < len; i++) {
			// A negative byte sign-extends, but the two masks keep only its low eight bits, so
			// (byte) 0xAB still becomes "AB".
			int value = buf[off++];
			out[outPos++] = DIGITS[(value >>> 4) & 0xf];
			out[outPos++] = DIGITS[(value) & 0xf];
		}
		return new String(out);
	}

	public static String escapeHtml(String strSRC) {
		if (strSRC == null)
			return null;
		// The previous character, used to detect runs of spaces.
		char cLast = '\0';
		char[] buff = strSRC.toCharArray();
		StringBuffer sb = new StringBuffer(buff.length + 100);
		for (int idx = 0; idx < buff.length; idx++) {
			char c = buff[idx];
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\"':
				sb.append("&quot;");
				break;
			case '\u00A9':
				sb.append("&copy;");
				break;
			case '\u00AE':
				sb.append("&reg;");
				break;
			case '\u00A5':
				sb.append("&yen;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '\r':
				// A CR followed by LF becomes "<br>" plus both characters, and idx++ skips the LF
				// so it is not appended twice.
				if (idx + 1 < buff.length) {
					if (buff[idx + 1] == '\n') {
						sb.append("<br>\r\n");
						idx++;
					}
				}
				break;
			case ' ':
				// The first space of a run stays a plain space and each later one becomes &nbsp;,
				// so "a   b" gives "a &nbsp;&nbsp;b" and the browser keeps the width.
				if (cLast == ' ') {
					sb.append("&nbsp;");
				} else
					sb.append(c);
				break;
			default:
				sb.append(c);
				break;
			}
			cLast = c;
		}
		return sb.toString();
	}

	/**
	 * 在换行符前插入 &lt;br&gt;
	 * 
	 * @param strSRC
	 * @return
	 */
	public static String escapeHtmlCR(String strSRC) {
		if (strSRC == null)
			return null;
		char[] buff = strSRC.toCharArray();
		StringBuffer sb = new StringBuffer(buff.length + 20);
		for (int idx = 0; idx < buff.length; idx++) {
			char c = buff[idx];
			// The "<br>" goes before the newline and the newline is kept, so "a\nb" becomes
			// "a<br>\nb".
			if (c == '\n') {
				sb.append("<br>");
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String escapeHtmlTag(String strSRC) {
		if (strSRC == null)
			return null;
		char[] buff = strSRC.toCharArray();
		StringBuffer sb = new StringBuffer(buff.length + 20);
		for (int idx = 0; idx < buff.length; idx++) {
			char c = buff[idx];
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * format number
	 * 
	 * @param number
	 *            number
	 * @return number's string
	 */
	public static String formatNumber(int number) {
		synchronized (N_FORMAT) {
			return N_FORMAT.format(number);
		}
	}

	/**
	 * Current time as yyyy-M-d H:m:s
	 */
	public static String getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.YEAR));
		sb.append('-');
		// Calendar.MONTH counts from zero, hence the +1. Fields are not zero-padded, so 9:05:07
		// prints as "9:5:7".
		sb.append(cal.get(Calendar.MONTH) + 1);
		sb.append('-');
		sb.append(cal.get(Calendar.DATE));
		sb.append(' ');
		sb.append(cal.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		sb.append(cal.get(Calendar.MINUTE));
		sb.append(':');
		sb.append(cal.get(Calendar.SECOND));
		return sb.toString();
	}

	/**
	 * 获取军衔
	 * 
	 * @param points
	 *            用户积分
	 * @return String 军衔
	 */

	public static String getMilitaryRank(int points) {
		// The checks run in ascending order and the first true one wins, so each label covers the
		// range from the previous limit up to its own limit, excluding that limit. For example,
		// 150 gets the second label, and any negative total gets the first.
		if (points < 100)
			return "列兵";
		if (points < 200)
			return "上等兵";
		if (points < 500)
			return "下士";
		if (points < 1000)
			return "中士";
		if (points < 2000)
			return "上士";
		if (points < 4000)
			return "专业军士";
		if (points < 6000)
			return "军士长";
		if (points < 10000)
			return "少尉";
		if (points < 15000)
			return "中尉";
		if (points < 20000)
			return "上尉";
		if (points < 25000)
			return "少校";
		if (points < 30000)
			return "中校";
		if (points < 35000)
			return "上校";
		if (points < 45000)
			return "大校";
		if (points < 60000)
			return "少将";
		if (points < 80000)
			return "中将";
		if (points < 100000)
			return "上将";
		return "一级上将";
	}

	public static String getNotNULL(String str) {
		return (str == null) ? "" : str;
	}

	public static final String getSelected(int value, int other) {
		return (value == other ? "selected" : "");
	}

	public static final String getSelected(String s1, String s2) {
		// A null s1 always gives "", even when s2 is null too.
		return ((s1 == null) ? false : s1.equals(s2)) ? "selected" : "";
	}

	/**
	 * filter the string 抽取子版块id目录字符串中的数字、逗号、并以逗号区分之
	 * 
	 * @param strPath Path string
	 * @return String
	 */
	public static String getPathIDs(String strPath) {
		if (strPath == null)
			return null;
		// Digits are written back into the same array. outLen never passes idx, so a write never
		// overwrites a character that has not been read yet.
		char[] buff = strPath.toCharArray();
		int outLen = 0;
		char c = '\0';
		for (int idx = 0; idx < buff.length; idx++) {
			c = buff[idx];
			if (c == '/') {
				// A slash adds a comma only after some digits and only if the last output is not
				// already a comma. A leading slash or repeated slashes add nothing, so "/12//34/"
				// gives "12,34,".
				if (outLen > 0 && buff[outLen - 1] != ',')
					buff[outLen++] = ',';
			} else if (c >= '0' && c <= '9')
				buff[outLen++] = c;
		}
		// This drops the trailing comma, turning "12,34," into "12,34".
		if (outLen > 0 && buff[outLen - 1] == ',')
			outLen--;
		return new String(buff, 0, outLen);
	}

	public static int hex2int(String s) {
		int iResult = 0;
		// At most the first eight characters are read, which is enough to fill 32 bits.
		int iLength = (s.length() < 8 ? s.length() : 8);
		int iTemp = 0;
		for (int i = 0; i < iLength; i++) {
			// For 'A' the value is 65 - 48 = 17, and subtracting 7 gives 10. For 'f' it is 54 - 7
			// = 47, and the 0x0f mask gives 15. Because of the mask, lowercase letters decode like
			// uppercase ones, so "1f" gives 31.
			iTemp = s.charAt(i) - DIGITS_0;
			if (iTemp > 9)
				iTemp -= DIGITSA9;
			iTemp = (iTemp & 0x0f);
			iResult <<= 4;
			iResult |= iTemp;
		}
		return iResult;
	}

	public static int hex2short(String s) {
		int iResult = 0;
		// Reads at most four characters, so "FFFF" returns 65535 with no sign extension.
		int iLength = (s.length() < 4 ? s.length() : 4);
		int iTemp = 0;
		for (int i = 0; i < iLength; i++) {
			iTemp = s.charAt(i) - DIGITS_0;
			if (iTemp > 9)
				iTemp -= DIGITSA9;
			iTemp = (iTemp & 0x0f);
			iResult <<= 4;
			iResult |= iTemp;
		}
		return iResult;
	}

	/**
	 * Converts the low 24 bits of an id to a file path of the form /XX/XX/XX
	 * (hex digits).
	 * 
	 * @param iBookID
	 * @return String
	 */
	public static String id2file(int iBookID) {
		// Nine characters: three separators and six digits covering bits 0-23. With '/' as
		// separator, 0x123456 gives "/12/34/56".
		char[] buff = new char[9];
		buff[0] = File.separatorChar;
		buff[1] = DIGITS[(iBookID >>> 20) & 0x0f];
		buff[2] = DIGITS[(iBookID >>> 16) & 0x0f];
		buff[3] = File.separatorChar;
		buff[4] = DIGITS[(iBookID >>> 12) & 0x0f];
		buff[5] = DIGITS[(iBookID >>> 8) & 0x0f];
		buff[6] = File.separatorChar;
		buff[7] = DIGITS[(iBookID >>> 4) & 0x0f];
		buff[8] = DIGITS[(iBookID) & 0x0f];
		return new String(buff, 0, 9);
	}

	/**
	 * Converts bits 8-23 of an id to a directory path of the form /XX/XX
	 * (hex digits).
	 * 
	 * @param iBookID
	 * @return String
	 */
	public static String id2path(int iBookID) {
		// Same as the first two levels of id2file, so 0x123456 gives "/12/34".
		char[] buff = new char[6];
		buff[0] = File.separatorChar;
		buff[1] = DIGITS[(iBookID >>> 20) & 0x0f];
		buff[2] = DIGITS[(iBookID >>> 16) & 0x0f];
		buff[3] = File.separatorChar;
		buff[4] = DIGITS[(iBookID >>> 12) & 0x0f];
		buff[5] = DIGITS[(iBookID >>> 8) & 0x0f];
		return new String(buff, 0, 6);
	}

	/**
	 * Converts a value to 8 hex digits.
	 * 
	 * @param value
	 * @return String
	 */
	public static String int2hex(int value) {
		char[] buf = new char[8];
		// Fills the buffer from the right, and the unsigned shift moves no sign bits in, so -1
		// gives "FFFFFFFF".
		for (int pos = buf.length - 1; pos >= 0; pos--) {
			buf[pos] = DIGITS[value & 0x0F];
			value >>>= 4;
		}
		return new String(buf);
	}

	/**
	 * Parses an integer, returning 0 if it cannot be parsed.
	 * 
	 * @param strVal
	 * @return int
	 */

	public static int parseInt(String strVal) {
		try {
			// A null or non-numeric input gives 0, the same as the input "0".
			return Integer.parseInt(strVal);
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Converts a dotted IPv4 address to a number, or -1 if it is invalid.
	 * 
	 * @param strIP
	 * @return long
	 */
	public static long ip2number(String strIP) {
		if (strIP != null) {
			StringTokenizer st = new StringTokenizer(strIP, ".");
			if (st.countTokens() == 4) {
				long lResultIP = 0;
				while (st.hasMoreTokens()) {
					int iToken = 0;
					try {
						iToken = Integer.parseInt(st.nextToken().trim());
					} catch (Exception ex) {
						// A token that does not parse is set to -1 so that the range check below
						// rejects it.
						iToken = -1;
					}
					if (iToken < 0 || iToken > 255)
						return -1;
					lResultIP <<= 8;
					lResultIP |= iToken;
				}
				return lResultIP;
			} else
				return -1;
		} else
			return -1;
	}

	/**
	 * Converts the low 16 bits of a value to 4 hex digits.
	 * 
	 * @param value
	 * @return String
	 */
	public static String short2hex(int value) {
		char[] buf = new char[4];
		for (int pos = buf.length - 1; pos >= 0; pos--) {
			buf[pos] = DIGITS[value & 0x0F];
			value >>>= 4;
		}
		return new String(buf);
	}

	public static String throwableToString(Throwable t) {
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	public static String truncation(String strValue, int iMaxlength) {
		if (strValue == null || strValue.length() == 0) {
			return "无标题";
		} else if (strValue.length() > iMaxlength && iMaxlength > 1) {
			return new StringBuffer(strValue.substring(0, iMaxlength - 1)).append("...")
					.toString();
		} else {
			return strValue;
		}
	}

	/**
	 * Indexed by an unsigned byte value. A true entry means URLGBKEncode writes that byte as a
	 * character instead of %XX.
	 */
	private static boolean[] dontNeedEncoding = new boolean[256];
	static {
		int i;
		for (i = 0; i < 256; i++)
			dontNeedEncoding[i] = false;
		for (i = 'a'; i <= 'z'; i++)
			dontNeedEncoding[i] = true;
		for (i = 'A'; i <= 'Z'; i++)
			dontNeedEncoding[i] = true;
		for (i = '0'; i <= '9'; i++)
			dontNeedEncoding[i] = true;
		dontNeedEncoding[' '] = true;
		dontNeedEncoding['-'] = true;
		dontNeedEncoding['_'] = true;
		dontNeedEncoding['.'] = true;
		dontNeedEncoding['*'] = true;
	}

	/**
	 * Decoding the URL string
	 * 
	 * @param s
	 *            The encoding string
	 * @return The decoded string
	 */
	public static final String URLGBKDecode(String s) {
		if (s == null)
			return null;

		int iPos = 0, iLen = s.length();
		int iLength = 0;
		// Each input character produces at most one byte, so the input length always bounds the
		// output.
		byte[] buff = new byte[iLen];

		loop: for (iPos = 0; iPos < iLen; iPos++) {
			char c = s.charAt(iPos);
			switch (c) {
			case '+':
				buff[iLength++] = ' ';
				break;
			case '%':
				// a malformed or truncated escape ends decoding
				try {
					// For "%4" the substring throws IndexOutOfBoundsException, and for "%zz" the
					// parse fails. Either case stops decoding and keeps only the bytes already
					// collected.
					int value = Integer.parseInt(s.substring(
							iPos + 1, iPos + 3), 16);
					buff[iLength++] = (byte) value;
					// Together with the loop's iPos++, this moves past both hex digits.
					iPos += 2;
				} catch (NumberFormatException e) {
					break loop;
				} catch (IndexOutOfBoundsException e) {
					break loop;
				}
				break;
			default:
				buff[iLength++] = (byte) c;
				break;
			}
		}
		try {
			// The collected bytes are read as GBK. Only if that charset is unavailable does the
			// code fall back to the platform default, so "a%41+b" becomes "aAb" with a space
			// before the b.
			return new String(buff, 0, iLength, "GBK");
		} catch (UnsupportedEncodingException ex) {
			return new String(buff, 0, iLength);
		}

	}

	/**
	 * Encoding the URL string
	 * 
	 * @param s
	 *            The decoded string
	 * @return The encoding string
	 */
	public static final String URLGBKEncode(String s) {
		byte[] ba;
		try {
			ba = s.getBytes("GBK");
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
		int iResultLen = 0;
		// In the worst case every byte becomes "%XX", which is three characters.
		char[] out = new char[ba.length * 3 + 1];

		for (int i = 0; i < ba.length; i++) {
			int c = ba[i];
			// The mask turns a signed byte such as -60 into 196, which is a valid table index;
			// that byte is written as "%C4".
			c &= 0x000000ff;
			if (dontNeedEncoding[c]) {
				// A space is listed as not needing encoding, but it is written as '+', which is
				// the form URLGBKDecode turns back into a space.
				if (c == ' ') {
					c = '+';
				}
				out[iResultLen++] = (char) c;
			} else {
				out[iResultLen++] = '%';
				out[iResultLen++] = DIGITS[(c >> 4) & 0x0f];
				out[iResultLen++] = DIGITS[(c) & 0x0f];
			}
		}
		return new String(out, 0, iResultLen);

	}

	/**
	 * 判空 null 或仅含空白字符:true
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only text also counts as empty, because trim removes characters up to U+0020.
		return str == null || str.trim().length() == 0;
	}

}

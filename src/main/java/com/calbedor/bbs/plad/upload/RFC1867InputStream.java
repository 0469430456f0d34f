package com.calbedor.bbs.plad.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * RFC1867 Input Stream.
 */
public class RFC1867InputStream extends InputStream {

	public static String POST_ENCODING = "GBK";

	/**
	 * Max header length.
	 */
	protected final static int MAX_HEADER_LENGTH = 1024;

	/**
	 * FORM PART Terminator.
	 */
	protected final static byte FORM_PART_TERMINATOR = '-';

	/**
	 * CR
	 */
	protected final static byte CR = 13;

	/**
	 * LF
	 */
	protected final static byte LF = 10;

	/**
	 * CRLF
	 */
	protected final static byte[] CRLF = new byte[] { CR, LF };

	/**
	 * 原始输入流.
	 */
	private InputStream m_isOriginal;

	/**
	 * 是否刚读到分割边界.
	 */
	private boolean m_zNextPart = false;

	/**
	 * 是否读到数据流的末尾.
	 */
	private boolean m_zEndStream = false;

	/**
	 * 预读回退的字节, -1 表示没有.
	 */
	private int m_bNextByte = -1;

	/**
	 * 已经流过的字节数.
	 */
	private int m_readLength = 0;

	/**
	 * 当前边界串的长度.
	 */
	private int m_iBoundaryLength;

	/**
	 * LineBuffer
	 */
	private byte[] m_baLineBuff;

	/**
	 * Boundary byte array.
	 */
	private byte[] m_baBoundary;

	/**
	 * Parent Boundary byte array.
	 */
	private byte[] m_parentBoundary;

	/**
	 * Construct a RFC1867InputStream with an original InputStream.
	 *
	 * @param  isIn java.io.InputStream
	 * @param  baBoundary byte[]
	 */
	public RFC1867InputStream(InputStream isIn, byte[] baBoundary) {
		m_bNextByte = -1;
		m_zNextPart = false;
		m_zEndStream = false;
		m_readLength = 0;
		m_isOriginal = isIn;
		m_baBoundary = null;
		m_baLineBuff = new byte[MAX_HEADER_LENGTH];
		m_parentBoundary = null;
		pushBoundary(baBoundary);
	}

	/**
	 * 测试还有多个 boundary.
	 *
	 * @return java.lang.boolean
	 */
	public boolean hasMorePart() {
		if (m_zNextPart) {
			return true;
		}

		if (m_baBoundary != null) {
			while (true) {
				int iLen = readLine(m_baLineBuff, 0, MAX_HEADER_LENGTH);
				if (iLen < 0) {
					throw new RFC1867Exception("Unexpected EOF");
				}

				if (testNextLine() == true) {
					skipCRLF();

					if (testBoundary(iLen) == true) {
						if (m_baBoundary != null) {
							return true;
						} else {
							return false;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * 是否在"mixed part"里面.
	 *
	 * @return java.lang.boolean
	 */
	public boolean inMixedPart() {
		if (m_parentBoundary != null) {
			return true;
		}

		return false;
	}

	/**
	 * 弹出 multipart boundary.
	 */
	private void popBoundary() {
		m_baBoundary = m_parentBoundary;
		m_parentBoundary = null;
		if (m_baBoundary != null) {
			m_iBoundaryLength = m_baBoundary.length;
		} else {
			m_zNextPart = false;
			m_iBoundaryLength = 0;
		}
	}

	/**
	 * 压入 multipart boundary.
	 *
	 * @param baBoundary byte[]
	 */
	public void pushBoundary(byte[] baBoundary) {
		m_parentBoundary = m_baBoundary;
		m_baBoundary = baBoundary;
		m_iBoundaryLength = baBoundary.length;
	}

	/**
	 * Read a byte from original InputStream.
	 *
	 * @return     a byte
	 * @exception  IOException if a problem occurs
	 */
	public int read() throws IOException {
		int iReturn;
		if (m_bNextByte != -1) {
			iReturn = m_bNextByte;
			m_bNextByte = -1;

			return iReturn;
		}

		iReturn = m_isOriginal.read();
		if (iReturn != -1) {
			m_readLength++;
		} else {
			m_zEndStream = true;
		}

		return iReturn;
	}

	/**
	 * 读入流中的下一分割块.
	 *
	 * @param osOutputStream java.io.OutputStream
	 */
	public void readBody(OutputStream osOutputStream) throws IOException {
		if (m_zNextPart) {
			return;
		}

		int iLen = 0;
		int iOldCRLF = 0;
		int iThisCRLF;

		byte[] baReadBuff = m_baLineBuff;
		while (true) {
			iThisCRLF = 0;
			iLen = readLine(baReadBuff, 0, MAX_HEADER_LENGTH);
			if (iLen < 0) {
				throw new RFC1867Exception("Unexpected EOF");
			}

			if (testNextLine() == true) {
				iThisCRLF = readCRLF();
				if (testBoundary(iLen) == true) {
					return;
				}
			}

			if (iOldCRLF > 0) {
				osOutputStream.write('\r');

				if (iOldCRLF == 2) {
					osOutputStream.write('\n');
				}
			}

			if (iLen > 0) {
				osOutputStream.write(baReadBuff, 0, iLen);
			}
			iOldCRLF = iThisCRLF;
		}
	}

	/**
	 * 如下一位是CR或LF,则读取LN.
	 *
	 * @return int
	 */
	private int readCRLF() throws IOException {
		int bNext = read();
		if (bNext == CR) {
			bNext = read();
			if (bNext == LF) {
				return 2;
			} else {
				m_bNextByte = bNext;
				return 1;
			}
		} else {
			m_bNextByte = bNext;
			return 0;
		}
	}

	/**
	 * ReadHeader : LineInfo|null .
	 *
	 * @return java.lang.String|null
	 */
	public String readHeader() {
		byte[] baReadBuff = m_baLineBuff;

		int iLen = readLine(baReadBuff, 0, MAX_HEADER_LENGTH);
		if (iLen < 0) {
			throw new RFC1867Exception("Unexpected EOF");
		}

		if (testNextLine() == true) {
			skipCRLF();
			if (iLen > 0) {
				try {
					return new String(baReadBuff, 0, iLen, POST_ENCODING);
				} catch (UnsupportedEncodingException e) {
					return new String(baReadBuff, 0, iLen);
				}
			} else {
				return null;
			}
		} else {
			throw new RFC1867Exception("header too long");
		}
	}

	/**
	 * 读表头信息.
	 * @return java.util.Hashtable
	 */
	public Hashtable readHeaders() {
		Hashtable hTable = new Hashtable();
		String strHeader = null;
		int iIndex;
		while ((strHeader = readHeader()) != null) {
			iIndex = strHeader.indexOf(':');
			if (iIndex <= 0) {
				continue;
			}
			String strName = strHeader.substring(0, iIndex).trim();
			String strValue = strHeader.substring(iIndex + 1).trim();
			if (strName.length() > 0 && strValue.length() > 0) {
				hTable.put(strName, strValue);
			}
		}
		return hTable;
	}

	/**
	 * 读取一行的数据，存放到指定的byte数组中.
	 *
	 * @param baBuff dest.
	 * @param iOff
	 * @param iLen
	 * @return   int  length that has been read.
	 */
	private int readLine(byte[] baBuff, int iOff, int iLen) {
		if (iLen <= 0) {
			return 0;
		}

		int iCnt = 0;
		int bTmp = 0;
		try {
			do {
				if ((bTmp = read()) == -1) {
					break;
				}

				if (bTmp == CR) {
					m_bNextByte = bTmp;
					break;
				}
				baBuff[iOff++] = (byte) bTmp;
			} while (++iCnt != iLen);
		} catch (IOException ioe) {
			throw new RFC1867Exception(ioe);
		}

		if (iCnt > 0) {
			m_zNextPart = false;
		}

		return (iCnt == 0) && (bTmp == -1) ? -1 : iCnt;
	}

	/**
	 * Skip the CRLF.
	 */
	private void skipCRLF() {
		try {
			int iTmp = read();
			if (iTmp == CR) {
				iTmp = read();
				if (iTmp != LF) {
					m_bNextByte = iTmp;
				}
			} else {
				m_bNextByte = iTmp;
			}
		} catch (IOException ioe) {
			throw new RFC1867Exception(ioe);
		}
	}

	/**
	 * The line being read is part of a boundary?
	 *
	 * @param  iLen int
	 * @return java.lang.boolean
	 */
	private boolean testBoundary(int iLen) {
		int iBoundaryLength = m_iBoundaryLength;

		// 长度既不等于边界串, 也不等于边界串加后缀"--", 则返回false.
		if ((iLen != iBoundaryLength) && (iLen != iBoundaryLength + 2)) {
			return false;
		}

		byte[] baDest = m_baLineBuff;
		byte[] baBoundary = m_baBoundary;

		for (int i = 0; i < iBoundaryLength; i++) {
			if (baDest[i] != baBoundary[i]) {

				return false;
			}
		}

		m_zNextPart = true;

		// Parent Boundary finished.
		if ((iLen == iBoundaryLength + 2)
		        && (baDest[iLen - 1] == FORM_PART_TERMINATOR)
		        && (baDest[iLen - 2] == FORM_PART_TERMINATOR)) {
			popBoundary();
			// A nested boundary closed: the parent's own delimiter line is still to come.
			if (m_baBoundary != null) {
				m_zNextPart = false;
				return false;
			}
		}

		return true;
	}

	/**
	 * 行是否已结束 (下一字节为CR或流已结束).
	 *
	 * @return java.lang.boolean
	 */
	private boolean testNextLine() {
		if ((m_bNextByte == CR) || (m_zEndStream)) {
			return true;
		}

		return false;
	}
}

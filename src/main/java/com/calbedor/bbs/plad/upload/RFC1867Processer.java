/*
 * Parses a multipart/form-data or multipart/mixed request body into named parts stored in a
 * caller-supplied Hashtable. The public process call checks the request headers, builds the
 * "--"-prefixed boundary, picks a temporary directory and passes an RFC1867InputStream over the
 * body to the private process loop. That loop reads each part's headers and skips parts that have
 * no form-data name or that sit inside a nested mixed section. Each kept RFC1867FormPart copies
 * its body from the stream into its own output stream. Parts that share a name are chained under
 * one key, newest first, and m_allPart and m_fTmpDir must be set before the loop runs.
 */
package com.calbedor.bbs.plad.upload;

import com.calbedor.bbs.plad.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class RFC1867Processer {

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String FORM_DATA = "form-data";
	public static final String ATTACHMENT = "attachment";
	public static final String MULTIPART = "multipart/";
	public static final String MULTIPART_FORM_DATA = MULTIPART + "form-data";
	public static final String MULTIPART_MIXED = MULTIPART + "mixed";

	private File m_fTmpDir;

	private Hashtable m_allPart;

	/**
	 * Add Part with same Name.<br>
	 */
	private void addPart(RFC1867FormPart rfPart) {
		// Hashtable.put returns the part previously stored under this name. The new part becomes
		// the head and links to that earlier part, so three parts named "f" give a head with
		// m_iBrotherCount 3, whose chain then counts 2 and then 1.
		RFC1867FormPart rfNext = (RFC1867FormPart) m_allPart.put(rfPart.m_strName, rfPart);
		if (rfNext == null) {
			return;
		}

		rfPart.m_iBrotherCount = rfNext.m_iBrotherCount + 1;
		rfPart.m_rfNextBrother = rfNext;
	}

	/**
	 * 获取文件名.
	 *
	 * @return java.lang.String
	 */
	private String getFileName(String strHdField) {
		if (strHdField == null) {
			return null;
		}

		if (strHdField.startsWith(FORM_DATA)
		        || strHdField.startsWith(ATTACHMENT)) {
			// The value is taken between filename=" and the next quote, and a match at index 0 is
			// rejected. An empty filename="" makes iEnd equal iStart and returns null. Example:
			// form-data; name="f"; filename="a.txt" gives a.txt.
			int iStart = strHdField.indexOf("filename=\"");
			if (iStart > 0) {
				iStart += "filename=\"".length();
				int iEnd = strHdField.indexOf('"', iStart);
				if (iEnd > iStart) {
					return strHdField.substring(iStart, iEnd).trim();
				}
			}
		}

		return null;
	}

	/**
	 * 获取文件名.
	 *
	 * @return java.lang.String
	 */
	private String getFileName(Hashtable hTable) {
		return getFileName(getHeader(hTable, CONTENT_DISPOSITION));
	}

	/**
	 * Get the Header.
	 *
	 * @param strHdField java.lang.String
	 * @return java.lang.String
	 */
	private String getHeader(String strHdField) {
		int iColonPos = strHdField.indexOf(':');
		if (iColonPos > 0) {
			return strHdField.substring(iColonPos + 1).trim();
		} else {
			return null;
		}
	}

	/**
	 * Get the Header.
	 *
	 * @param hTable java.util.Hashtable
	 * @param strHeader java.lang.String
	 * @return java.lang.String
	 */
	private String getHeader(Hashtable hTable, String strHeader) {
		// Hashtable lookup is case-sensitive, so a header is found only if its name was trimmed to
		// exactly Content-Disposition or Content-Type.
		return (String) hTable.get(strHeader);
	}

	/**
	 * 获取内容域的名字.
	 *
	 * @return java.lang.String
	 */
	private String getPartName(String strHdField) {
		if (strHdField == null) {
			return null;
		}

		if (strHdField.startsWith(FORM_DATA)) {
			// Uses the same quote-delimited extraction as the file name, but only for form-data
			// dispositions. A part with no name yields null and is dropped by the loop.
			int iStart = strHdField.indexOf("name=\"");
			if (iStart > 0) {
				iStart += "name=\"".length();
				int iEnd = strHdField.indexOf('"', iStart);
				if (iEnd > iStart) {
					return strHdField.substring(iStart, iEnd).trim();
				}
			}
		}

		return null;
	}

	/**
	 * 获取内容域的名字.
	 *
	 * @return java.lang.String
	 */
	private String getPartName(Hashtable hTable) {
		return getPartName(getHeader(hTable, CONTENT_DISPOSITION));
	}

	/**
	 * 处理数据流.
	 *
	 * @param rfs RFC1867InputStream
	 */
	private void process(RFC1867InputStream rfs) {
		// hasMorePart scans forward to the next delimiter line. Any part whose body is not read
		// here because a continue skips it is therefore passed over by that scan.
		while (rfs.hasMorePart()) {
			Hashtable hHeaders = rfs.readHeaders();

			// If it is inMixedPart(), do nothing -- ignore all.
			if (rfs.inMixedPart()) {
				continue;
			}

			String strPartName = getPartName(hHeaders);
			if (strPartName == null) {
				continue;
			}

			String strFileName = getFileName(hHeaders);
			String strMimeType = getHeader(hHeaders, CONTENT_TYPE);

			// Enter a nested multipart/mixed part by pushing its boundary, with the "--" prefix
			// that its delimiter lines carry.
			if (!rfs.inMixedPart() && strMimeType != null
			        && strMimeType.startsWith(MULTIPART_MIXED)) {
				// Once the boundary is pushed, inMixedPart is true. The container part, usually
				// without a file name, is then skipped below, and the parts inside it are skipped
				// at the top of the loop until their closing delimiter pops the boundary.
				int iBoundary = strMimeType.indexOf("boundary=");
				if (iBoundary > 0) {
					rfs.pushBoundary(("--" + strMimeType.substring(
					        iBoundary + "boundary=".length())).getBytes());
				}
			}

			if (strFileName == null && rfs.inMixedPart()) {
				continue;
			}

			// setTemporalPath must run before fillPartData, because the part's output stream takes
			// its directory when it is first created there.
			RFC1867FormPart rfPart = new RFC1867FormPart();
			rfPart.m_strName = strPartName;
			rfPart.setFileName(strFileName);
			rfPart.m_strMimeType = strMimeType;
			rfPart.setTemporalPath(m_fTmpDir);
			rfPart.fillPartData(rfs);
			addPart(rfPart);
		}
	}

	/**
	 * 处理数据流, 将所有"form-data"放入 hAllParts.
	 *
	 * @param request HttpServletRequest
	 * @param hAllParts java.util.Hashtable
	 * @param strTempPath java.lang.String
	 */
	public void process(HttpServletRequest request, Hashtable hAllParts, String strTempPath) {
		if (request == null) {
			throw new NullPointerException("Request is null");
		}

		if (hAllParts == null) {
			throw new NullPointerException("Hashtable is null");
		}

		String strContentType = request.getHeader(CONTENT_TYPE);
		if (strContentType == null) {
			throw new NullPointerException("ContentType is null");
		}

		// Only the prefix is checked, so parameters after the media type are accepted.
		if (!strContentType.startsWith(MULTIPART_FORM_DATA) &&
		        !strContentType.startsWith(MULTIPART_MIXED)) {
			throw new RFC1867Exception("\"" + strContentType + "\" isn't "
			        + MULTIPART_FORM_DATA + "or" + MULTIPART_MIXED);
		}

		int iContentLength = request.getContentLength();
		// getContentLength returns -1 when the length is unknown.
		if (iContentLength == -1) {
			throw new RFC1867Exception("unknown size");
		}

		int iBoundary = strContentType.indexOf("boundary=");
		if (iBoundary < 0) {
			throw new RFC1867Exception("missing boundary");
		}

		// Take two extra leading bytes and overwrite them with the "--" prefix.
		byte[] baBoundary = strContentType.substring(
		        iBoundary + "boundary=".length() - 2).getBytes();
		// Example: for boundary=abc the substring starts at "y=abc" and becomes "--abc", which
		// matches the delimiter lines in the body.
		baBoundary[0] = RFC1867InputStream.FORM_PART_TERMINATOR;
		baBoundary[1] = RFC1867InputStream.FORM_PART_TERMINATOR;

		// Both fields must be set before the stream loop, which stores parts in m_allPart and
		// gives each part m_fTmpDir.
		m_allPart = hAllParts;
		setTemporalPath(strTempPath);
		try {
			process(new RFC1867InputStream(request.getInputStream(), baBoundary));
		} catch (IOException ioe) {
			throw new RFC1867Exception(ioe);
		}
	}

	/**
	 * 设置临时文件路径.
	 * @param strTempPath java.lang.String
	 */
	private void setTemporalPath(String strTempPath) {
		// Falls back in order to the JVM temporary directory, the working directory and then ".".
		// A missing directory is created along with its parents.
		if (StringUtil.isEmpty(strTempPath)) {
			strTempPath = System.getProperty("java.io.tmpdir");
		}
		if (StringUtil.isEmpty(strTempPath)) {
			strTempPath = System.getProperty("user.dir");
		}
		if (StringUtil.isEmpty(strTempPath)) {
			strTempPath = ".";
		}

		File fTmp = new File(strTempPath);
		if (fTmp.exists() == false) {
			fTmp.mkdirs();
		}

		m_fTmpDir = fTmp;
	}

	/**
	 * @param args
	 *            java.lang.String[]
	 */
	public static void main(String[] args) {
		try {
			String fn = "/f:/temp.zip";
			if (args.length > 0) {
				fn = args[0];
			}
			String temp = "/f:/temp";
			if (args.length > 1) {
				temp = args[1];
			}
			RFC1867Processer rfcProcess = new RFC1867Processer();
			rfcProcess.setTemporalPath(temp);
			rfcProcess.m_allPart = new Hashtable();
			// Parses a saved request body read from a file using a fixed boundary, without the
			// servlet header checks, and prints the resulting map. The first and second arguments
			// override the input file and the temporary directory.
			byte[] baBoundary = ("-----------------------------" +
			        "7d31eb20780192").getBytes();
			FileInputStream fins = new FileInputStream(fn);
			RFC1867InputStream rfInput = new RFC1867InputStream(fins, baBoundary);

			rfcProcess.process(rfInput);
			System.out.println(rfcProcess.m_allPart);

			fins.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

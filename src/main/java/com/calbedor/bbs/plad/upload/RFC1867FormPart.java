package com.calbedor.bbs.plad.upload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * RFC1867. 文件域
 */
public class RFC1867FormPart {
	/**
	 * 临时目录.
	 */
	private File m_fTemporalPath;
	/**
	 * 兄弟个数.
	 */
	protected int m_iBrotherCount = 1;

	/**
	 * 下一个兄弟.
	 */
	protected RFC1867FormPart m_rfNextBrother = null;

	/**
	 * 域名.
	 */
	protected String m_strName;

	/**
	 * 文件名.
	 */
	protected String m_strFileName;

	/**
	 * 文件类型.
	 */
	private String m_strFileType;

	/**
	 * Mime类型.
	 */
	protected String m_strMimeType;

	/**
	 * String value.
	 */
	protected String m_strStringValue;

	/**
	 * 输出流.
	 */
	protected RFC1867OutputStream m_osOutputStream;

	/**
	 * 删除本对象的临时文件.
	 */
	public void delete() {
		m_osOutputStream.delete();
	}

	/**
	 * 将数据填充到本域.
	 */
	protected void fillPartData(RFC1867InputStream rfs) throws RFC1867Exception {
		OutputStream out = null;
		try {
			out = getOutputStream();
			rfs.readBody(out);
		} catch (IOException ioe) {
			throw new RFC1867Exception(ioe);
		} finally {
			try {
				out.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Get File Name.
	 * @return java.lang.String
	 */
	public String getFileName() {
		return m_strFileName;
	}

	/**
	 * 为实现文件类型的预处理
	 *
	 * @param  strFileName String
	 */
	public void setFileName(String strFileName) {
		if (strFileName == null) {
			return;
		}

		if (strFileName.length() > 256) {
			strFileName = strFileName.substring(0, 255);
		}
		m_strFileName = strFileName;
		setFileType(strFileName);
	}

	/**
	 * 获取转化成小写的文件的后缀名.
	 *
	 * @return  String
	 */
	public String getFileType() {
		return m_strFileType;
	}

	/**
	 * 为实现文件类型的预处理
	 *
	 * @param  strFileName String
	 */
	public void setFileType(String strFileName) {
		if (strFileName == null) {
			return;
		}

		int iLen = strFileName.lastIndexOf('.');
		if (iLen <= 0) {
			return;
		}

		m_strFileType = strFileName.substring(iLen + 1);
		if (m_strFileType.length() > 16) {
			m_strFileType = m_strFileType.substring(0, 15);
		}
		m_strFileType = m_strFileType.toLowerCase();
	}

	/**
	 * Get Mime Type.
	 * @return java.lang.String
	 */
	public String getMimeType() {
		return m_strMimeType;
	}

	/**
	 * Set Mime Type.
	 * 为实现Mimetype类型的预处理
	 *
	 * @param  strMimeType String
	 */
	public void setMimeType(String strMimeType) {
		if (strMimeType == null) {
			return;
		}
		if (strMimeType.length() > 64) {
			strMimeType = strMimeType.substring(0, 63);
		}
		m_strMimeType = strMimeType;
	}

	/**
	 * Get Name.
	 * @return java.lang.String
	 */
	public String getName() {
		return m_strName;
	}

	/**
	 * 获取本对象的输出流.
	 *
	 * @return     output stream
	 * @exception  java.io.IOException if a problem occurs
	 */
	protected OutputStream getOutputStream() throws IOException {
		if (m_osOutputStream == null) {
			m_osOutputStream = new RFC1867OutputStream();
			m_osOutputStream.setTemporalPath(m_fTemporalPath);
		}

		return m_osOutputStream;
	}

	/**
	 * 获取本对象值的大小.
	 *
	 * @return  long
	 * @see     #getValue()
	 * @see     #getStore()
	 */
	public long getSize() {
		return isInMemory() ? getValue().length : getStore().length();
	}

	/**
	 * 获取本对象值得文件形式.
	 *
	 * @return java.io.File
	 * @see    #getValue()
	 * @see    #getSize()
	 * @see    #isInMemory()
	 */
	public File getStore() {
		return m_osOutputStream != null ? m_osOutputStream.getFile() : null;
	}

	/**
	 * 获取本对象值的输入流.
	 *
	 * @return                 input stream
	 * @exception  IOException if a problem occurs
	 * @see        #getValue()
	 * @see        #getSize()
	 * @see        #getStore()
	 * @see        #isInMemory()
	 */
	public InputStream getStream() throws IOException {
		return (isInMemory() ? new ByteArrayInputStream(getValue()) : new FileInputStream(getStore()));
	}

	/**
	 * 获取本对象值的字符串形式.
	 *
	 * @return java.lang.String
	 * @see    #getValue()
	 * @see    #getSize()
	 * @see    #getStore()
	 * @see    #isInMemory()
	 */
	public String getString() {
		if (m_strStringValue == null && getValue() != null) {
			try {
				m_strStringValue = new String(getValue(), "GBK");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return m_strStringValue;
	}

	/**
	 * 获取本对象值的字节数组形式.
	 *
	 * @return     byte[]
	 * @see        #getSize()
	 * @see        #getStore()
	 * @see        #isInMemory()
	 */
	public byte[] getValue() {
		return m_osOutputStream.getData();
	}

	/**
	 * Test whether this object is "In-memory".
	 *
	 * @return	java.lang.boolean
	 *
	 * @see     #getSize()
	 * @see     #getValue()
	 * @see     #getStore()
	 */
	public boolean isInMemory() {
		return m_osOutputStream.isInMemory();
	}

	/**
	 * 设置临时目录.
	 *
	 * @param  fDir temporal dir.
	 */
	protected void setTemporalPath(File fDir) {
		m_fTemporalPath = fDir;
	}

	/**
	 * 将本对象值份注到另一个文件对象.
	 *
	 * @param  fTgtFile java.io.File
	 * @throws Exception
	 */
	public void writeTo(File fTgtFile) throws Exception {
		if (!isInMemory() && getStore().renameTo(fTgtFile)) {
			return;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fTgtFile);
			writeTo(fos);
		} catch (Exception e) {
			System.out.println("write to file failed.");
			e.printStackTrace(System.out);
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 将本对象值份注到另一输出流.
	 *
	 * @param  oTgt output stream (java.io.OutputStream)
	 * @throws java.io.IOException
	 */
	public void writeTo(OutputStream oTgt) throws IOException {
		byte[] baData = new byte[4096];
		InputStream ins = getStream();

		try {
			int iRead;
			while ((iRead = ins.read(baData)) != -1) {
				oTgt.write(baData, 0, iRead);
			}

		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Return string information.
	 *
	 * @return java.lang.String
	 */
	public String toString() {
		return m_strName + ":" + getSize();
	}
}

package com.calbedor.bbs.plad.upload;

import com.calbedor.bbs.plad.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Output File Stream.
 */
public class RFC1867OutputStream extends OutputStream {

	/**
	 * 临时文件名排序 临时文件的个数.
	 */
	private static int s_iFileCount = 0;

	/**
	 * 生成临时文件名的锁.
	 */
	private final static byte[] LOCK_FOR_TEMP_FILENAME = new byte[0];

	/**
	 * 使用的最大内存. max Memory allowed.
	 */
	private int m_iMaxMemory = 4096;

	/**
	 * 当前流中的字节的个数.
	 */
	private int m_iByteCount = 0;

	/**
	 * 临时存储文件.
	 */
	private File m_fStoreFile;

	/**
	 * 临时目录.
	 */
	private File m_fTemporalPath;

	/**
	 * 数据是否仍在内存中.
	 */
	private boolean m_isInMemory = true;

	/**
	 * 当前输出流.
	 */
	private OutputStream m_outCurrent;

	/**
	 * 输出到内存中的OutputStream.
	 */
	private ByteArrayOutputStream m_out2Memory;

	/**
	 * Constructor.
	 */
	protected RFC1867OutputStream() {
		m_out2Memory = new ByteArrayOutputStream(m_iMaxMemory);
		m_outCurrent = m_out2Memory;
	}

	/**
	 * 是否还能直接流到内存.
	 *
	 * @param iWill int,将要写入本输出流的字节个数.
	 */
	private void checkMaxMemory(int iWill) throws IOException {
		if (m_isInMemory && ((m_iByteCount + iWill) > m_iMaxMemory)) {
			m_isInMemory = false;
			m_outCurrent = new FileOutputStream(getTemporalFile());
			m_out2Memory.writeTo(m_outCurrent);

			// Clean memory stream.
			m_out2Memory = null;
		}
	}

	/**
	 * Close this output stream.
	 *
	 * @exception  java.io.IOException if a problem occurs
	 */
	public void close() throws IOException {
		getOutputStream().close();
	}

	/**
	 * 删除临时文件.如果文件存在的话.
	 */
	protected void delete() {
		if ((m_fStoreFile != null) && (m_fStoreFile.exists())) {
			m_fStoreFile.delete();
			m_fStoreFile = null;
		}
	}

	/**
	 * Finalize.
	 */
	protected void finalize() {
		delete();
	}

	/**
	 * Flush the output stream
	 *
	 * @exception  IOException if a problem occurs
	 */
	public void flush() throws IOException {
		getOutputStream().flush();
	}

	/**
	 * Get all data.
	 *
	 * @return byte[], null when fail to read data.
	 */
	protected byte[] getData() {
		if (m_isInMemory) {
			return m_out2Memory.toByteArray();
		} else {
			byte[] baReturn = new byte[(int) getFile().length()];

			FileInputStream fins = null;
			try {
				fins = new FileInputStream(getFile());
				fins.read(baReturn);
			} catch (IOException ioe) {
				baReturn = null;
			} finally {
				if (fins != null) {
					try {
						fins.close();
					} catch (IOException ex) {
					}
				}
			}

			return baReturn;
		}
	}

	/**
	 * 返回文件值 .
	 *
	 * @return java.io.File
	 */
	protected File getFile() {
		return m_fStoreFile;
	}

	/**
	 * 获取当前的output stream .
	 *
	 * @return     output stream
	 * @exception  java.io.IOException if a problem occurs
	 */
	private OutputStream getOutputStream() throws IOException {
		return m_outCurrent;
	}

	/**
	 * 获取临时输出文件.
	 *
	 * 文件新建, 只有本用户可读写, 名字不与目录中已有的文件重复.
	 *
	 * @return java.io.File
	 * @exception  java.io.IOException if a problem occurs
	 * @see #checkMaxMemory(int)
	 */
	private File getTemporalFile() throws IOException {
		int iSeq = 0;
		synchronized (LOCK_FOR_TEMP_FILENAME) {
			iSeq = s_iFileCount++;
		}

		m_fStoreFile = Files.createTempFile(m_fTemporalPath.toPath(),
		        StringUtil.int2hex(iSeq), ".tmp").toFile();
		return m_fStoreFile;
	}

	/**
	 * isInMemory.
	 *
	 * @return java.lang.boolean
	 */
	protected boolean isInMemory() {
		return m_isInMemory;
	}

	/**
	 * 为此对象设置临时目录.
	 *
	 * @param  fTmpp Temporal dir.
	 * @return java.io.File
	 */
	protected File setTemporalPath(File fTmpp) {
		return m_fTemporalPath = fTmpp;
	}

	/**
	 * 输入一个byte数组.
	 *
	 * @param baData byte[]
	 * @exception  java.io.IOException if a problem occurs
	 */
	public void write(byte[] baData) throws IOException {
		checkMaxMemory(baData.length);
		getOutputStream().write(baData);
		m_iByteCount += baData.length;
	}

	/**
	 * 输入长度为iLen的byte数组.
	 *
	 * @param baData byte[]
	 * @param iStart int
	 * @param iLen
	 * @exception  java.io.IOException if a problem occurs
	 */
	public void write(byte[] baData, int iStart, int iLen) throws IOException {
		checkMaxMemory(iLen);
		getOutputStream().write(baData, iStart, iLen);
		m_iByteCount += iLen;
	}

	/**
	 * 输入单个byte.
	 *
	 * @param iData
	 * @exception  java.io.IOException if a problem occurs
	 */
	public void write(int iData) throws IOException {
		checkMaxMemory(1);
		getOutputStream().write(iData);
		m_iByteCount += 1;
	}
}

/*
 * Wraps an HttpServletRequest so that form values read the same way whether the request is an
 * ordinary one or a POST whose body is multipart/form-data. The constructor decides once, from the
 * method and Content-Type header, whether to parse the request itself. In that mode the first
 * parameter or form-part lookup fills a cached Hashtable, first from the query string and then
 * from the body via RFC1867Processer. Parts that share a name form a chain whose head carries the
 * count. Otherwise parameter calls go to the wrapped request, and most other methods simply
 * delegate to it. A main method drives the processor from files on disk as a test harness.
 */
package com.calbedor.bbs.plad.upload;

import com.calbedor.util.net.URLCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/************************************************************************
功能描述:它是Servlet请求对象HttpServletRequest的包装，不仅支持multipart/form-data方式
         的文件上传（即RFC1867）方式，还能远离JavaCOS服务器下的文件上传，提供一致的接口


************************************************************************/
public class RFC1867ServletRequest implements HttpServletRequest
{

    //*******************************************************************
    //
    // 字段
    //
    //*******************************************************************    

    /***********************************************************************
    功能描述：原始请求对象。这里存放真实的用户请求
    
    ***********************************************************************/
    private HttpServletRequest m_request;
    
    /***********************************************************************
    功能描述：请求中所有的表单域。 
             
    ***********************************************************************/
    private Hashtable m_allPart;

    /***********************************************************************
    功能描述: 是否使用RFC1867方式解析？
    
    ***********************************************************************/
    private boolean m_zParser;

    /***********************************************************************    
    功能描述：当RFC1867方式解析属性文件时保存临时文件的目录
    
    ***********************************************************************/
    private String m_strTempPath = null;
    
    
    
    // 仅用于RFC1867分析
    private String m_strBoundary = null;
    private String m_strContentType = null;
    private String m_strContentTypeHeader = null;
    private String m_strMixedParameterName = null;
    private boolean m_bIsInMixedPart = false;
    private boolean m_bIsMultiForm = false;
    
    //*******************************************************************
    //
    // 方法
    //
    //*******************************************************************
    
    /**
     * 构造RFC1867ServletRequest对象
     * @param req  原始请求对象，为HttpServletRequest
     * @param strTempPath 当RFC1867方式处理时，用于临时存放文件数据的目录
     */
    public RFC1867ServletRequest(HttpServletRequest req, String strTempPath)
    {
        // Failing here, at construction, keeps every later delegating call from having to deal
        // with a null wrapped request.
        if (req == null)
            throw new NullPointerException();
        m_request = req;
        // A null table marks "not parsed yet"; getAllFormPart fills it on first use, so a request
        // nobody reads parameters from is never parsed.
        m_allPart = null;
        m_zParser = false;
        m_strTempPath = strTempPath;
        // 只有POST方法，并且为multipart/form-data的入口数据才采用RFC1867方式解析
        if ("POST".equals(req.getMethod())) {
            // The match is a case-sensitive prefix test, so a header such as "multipart/form-data;
            // boundary=xyz" qualifies while a GET with the same header does not.
            String strContentType = m_request.getHeader("Content-Type");
            if (strContentType != null
                && strContentType.startsWith("multipart/form-data")) {
                // The flag is set only here and never changes, so every parameter method takes the
                // same branch for the life of the object.
                m_zParser = true;
            }
        }
    }
    
    /**
     * 返回HttpServletRequest请求中包含的所有表单域，使用RFC1867解析法
     * @return Hashtable 请求中所有的表单域，每个表单域为RFC1867FormPart.
     */
    private Hashtable getAllFormPart() 
    {
        // The table is assigned before parsing starts because parseQueryString itself calls
        // getAllFormPart; that nested call sees a non-null table and returns it instead of parsing
        // again.
        if (m_allPart == null) {
            m_allPart = new Hashtable();
            // 解析QueryString 
            parseQueryString();
            // 解析表单
            parseRequestForm();
        }
        return m_allPart;
    }
	
	    /**
     * 见javaCOS4.0API
     */
    public Object getAttribute(String strName)
    {
        return  m_request.getAttribute(strName);
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public Enumeration getAttributeNames()
    {
        return  m_request.getAttributeNames();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getAuthType()
    {
        return  m_request.getAuthType();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getCharacterEncoding()
    {   
        return  m_request.getCharacterEncoding();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public int getContentLength()
    {
        return  m_request.getContentLength();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getContentType()
    {
        return  m_request.getContentType();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getContextPath()
    {
        return  m_request.getContextPath();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public Cookie[] getCookies()
    {   
        return  m_request.getCookies();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public long getDateHeader(String strName)
    {   
        return  m_request.getDateHeader(strName);
    }

   
    /**
     * 返回表单域, 在RFC1867方式中使用
     * @return RFC1867FormPart 与名称对应的表单域
     */
    public RFC1867FormPart  getFormPart(String strName)
    {
            // Index 0 is the earliest part stored under the name, because getFormPartArray fills
            // the array from the back starting at the chain head.
            RFC1867FormPart[] rformpArray=getFormPartArray(strName);
            // A null result covers two cases: the name is absent, or the request is not being
            // parsed in multipart mode.
            if (rformpArray!=null){
                return rformpArray[0];
            }else{
                return null;
            }
    }
    
	    /**
     * 返回名称对应的表单域列表, 在RFC1867方式中使用
     * @return RFC1867FormPart[] 与名称对应的表单域列表
     */
    public RFC1867FormPart[] getFormPartArray(String strName)
    {
            // Outside multipart mode there are no form parts, so this always yields null, even
            // when the container has a parameter of that name.
            if (m_zParser) {
                Hashtable hashtable=getAllFormPart();
            // The table holds only the newest part for each name; older parts with the same name
            // hang off it through m_rfNextBrother.
            RFC1867FormPart rformp = (RFC1867FormPart) hashtable.get(strName);
            if (rformp != null) {
                int nCount = rformp.m_iBrotherCount;
                // The head's count sizes the array. For a chain of three parts with a head count
                // of 3, the head goes to index 2, its next to 1, and the first stored to 0.
                RFC1867FormPart rfarr[] = new RFC1867FormPart[nCount];
                while (rformp != null) {
                    nCount--;
                    rfarr[nCount] = rformp;
                    rformp = rformp.m_rfNextBrother;
                }
                return rfarr;
            }
            }
        return null;
    }
	
	    /**
     * 见javaCOS4.0API
     */
    public String getHeader(String strName)
    {   
        return  m_request.getHeader(strName);
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public Enumeration getHeaderNames()
    {   
        return  m_request.getHeaderNames();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public Enumeration getHeaders(String strName)
    {   
        return  m_request.getHeaders(strName);
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public ServletInputStream getInputStream()
        throws IOException
    {   
        return  m_request.getInputStream();
    }
	    /**
     * 见javaCOS4.0API
     */
    public int getIntHeader(String strName)
    {
        return  m_request.getIntHeader(strName);
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public Locale getLocale()
    {   
        return  m_request.getLocale();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public Enumeration getLocales()
    {   
        return  m_request.getLocales();
    }   
    
	    /**
     * 见javaCOS4.0API
     */
    public String getMethod()
    {   
        return  m_request.getMethod();
    }
    
	    /**
     * 返回原始请求对象
     */
    public HttpServletRequest getOriginalRequest() 
    {
        return m_request;
    }
    
    /**
     * 见javaCOS4.0API
     */
    public String getParameter(String strName)
    {
            // 目前仅支持string!!!
            String[] strArr=getParameterValues(strName);
            // In multipart mode this returns the first value of a repeated name, which is the one
            // stored earliest, not the newest chain head.
            if (strArr!=null){
                return strArr[0];
            }else{
                return null;    
            }
        
    }
	    /**
     * 获取请求中保护的参数映射Map，不支持，总是返回null
     */
    public java.util.Map getParameterMap() 
    {
        // Always null in both modes, so callers must use getParameterNames and getParameterValues
        // instead.
        return null;
    }
	    /**
     * 见javaCOS4.0API
     */
    public Enumeration getParameterNames()
    {
            // In multipart mode the names are the table keys, covering both query-string and body
            // fields; Hashtable gives them in no defined order.
            if (m_zParser) {
                Hashtable hashtable=getAllFormPart();
            return hashtable.keys();
        } else {
            return  m_request.getParameterNames();
            }
    
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String[] getParameterValues(String strName)
    {   
            if (m_zParser) {
                Hashtable hashtable=getAllFormPart();
            // Same chain walk as getFormPartArray, but each part is turned into a string instead
            // of being returned as a part.
            RFC1867FormPart rformp = (RFC1867FormPart) hashtable.get(strName);
            if (rformp != null) {
                // 目前仅支持string!!!
                int nCount = rformp.m_iBrotherCount;
                // Filling from the last slot down keeps the values in the order they were stored,
                // e.g. "a=1&a=2" gives {"1","2"}.
                String strArr[] = new String[nCount];
                while (rformp != null) {
                    nCount--;
                    // Every part is read as a string, including file parts; the stored data
                    // stays for a later getFormPart of the same name.
                    strArr[nCount] = rformp.getString();
                    rformp = rformp.m_rfNextBrother;
                }
                return strArr;
            }
            return null;
        } else {
            // Ordinary requests keep the container's own parsing and encoding rules.
            return m_request.getParameterValues(strName);
        }
	
    }

	    /**
     * 见javaCOS4.0API
     */
    public String getPathInfo()
    {   
        return  m_request.getPathInfo();
    }   
    
	    /**
     * 见javaCOS4.0API
     */
    public String getPathTranslated()
    {   
        return  m_request.getPathTranslated();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getProtocol()
    {   
        return  m_request.getProtocol();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getQueryString()
    {   
        return  m_request.getQueryString();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public BufferedReader getReader()
        throws IOException
    {   
        return  m_request.getReader();
    }
    
	    /**
     * 已经过时，不支持
     */
    public String getRealPath(String path)
    {   
        // Always null; the wrapped request is not consulted.
        return null;
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getRemoteAddr()
    {   
        return  m_request.getRemoteAddr();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getRemoteHost()
    {   
        return  m_request.getRemoteHost();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getRemoteUser()
    {   
        return  m_request.getRemoteUser();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public RequestDispatcher getRequestDispatcher(String strPath)
    {
        return  m_request.getRequestDispatcher(strPath);
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getRequestedSessionId()
    {   
        return  m_request.getRequestedSessionId();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getRequestURI()
    {   
        return  m_request.getRequestURI();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public StringBuffer getRequestURL()
    {   
        return  m_request.getRequestURL();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getScheme()
    {
        return  m_request.getScheme();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getServerName()
    {   
        return  m_request.getServerName();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public int getServerPort()
    {   
        return  m_request.getServerPort();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public String getServletPath()
    {   
        return  m_request.getServletPath();
    }    
            
	    /**
     * 见javaCOS4.0API
     */
    public HttpSession getSession()
    {   
        return  m_request.getSession();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public HttpSession getSession(boolean bIsCreate)
    {   
        return  m_request.getSession(bIsCreate);
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public Principal getUserPrincipal()
    {   
        return  m_request.getUserPrincipal();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public boolean isRequestedSessionIdFromCookie()
    {
        return  m_request.isRequestedSessionIdFromCookie();
    }
    
	    /**
     * 已经过时，不支持
     */
    public boolean isRequestedSessionIdFromUrl()
    {
        // Always false, even when the container would report the session id as coming from the
        // URL; only isRequestedSessionIdFromURL delegates.
        return false;
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public boolean isRequestedSessionIdFromURL()
    {   
        return  m_request.isRequestedSessionIdFromURL();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public boolean isRequestedSessionIdValid()
    {   
        return  m_request.isRequestedSessionIdValid();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public boolean isSecure()
    {   
        return  m_request.isSecure();
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public boolean isUserInRole(String strRole)
    {   
        return  m_request.isUserInRole(strRole);
    }

    /**
     * 解析以@,%格式的查询请求，它以QuerySting为数据输入
     */
    private void parseQueryString()
    {
        // The query string is read even for a multipart POST, so URL parameters sit in the same
        // table as body fields.
        String strQuery = m_request.getQueryString();
        if (strQuery != null) {
            // 一个例子为 aa=bb&cc=dd&ee=ff
            StringTokenizer stokQueries = new StringTokenizer(strQuery, "&", false);
            while (stokQueries.hasMoreTokens()) {
                String param = stokQueries.nextToken();
                int pos = param.indexOf('=');
                // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c", "a="
                // gives an empty value, and a bare "flag" with no '=' is dropped.
                if (pos != -1) {//got a name-value pair
                    String name = null;
                    String value = null;
                    try {
                        // Decoding always uses GBK, whatever the request's character encoding. If
                        // the charset is reported unsupported, the pair is skipped rather than the
                        // whole query.
                        name = URLCoder.decode(param.substring(0, pos), "GBK");
                        value = URLCoder.decode(param.substring(pos + 1), "GBK");
                    }
                    catch (UnsupportedEncodingException uee) {
                        continue;
                    }
                    RFC1867FormPart rfFormPart=new RFC1867FormPart();
                    rfFormPart.m_strName=name;
                    // Query values are stored as ready-made strings with a text MIME type, so
                    // getString on them needs no body data.
                    rfFormPart.m_strMimeType="text/plain";
                    rfFormPart.m_strStringValue=value;
            // put returns the previous head for the name. The new part becomes the head and the
            // old one is linked behind it, so a chain runs newest to oldest.
            RFC1867FormPart rformpOld = (RFC1867FormPart) getAllFormPart().put(name, rfFormPart);
            if (rformpOld != null) {
                        // The count grows by one per repeat. It is the only length information
                        // getFormPartArray and getParameterValues use to size their arrays.
                        rfFormPart.m_iBrotherCount = rformpOld.m_iBrotherCount + 1;
                        rfFormPart.m_rfNextBrother = rformpOld;
                    }
                    
                }
            }
}
    }
    
    /**
     * 解析以multipart/form-data格式的请求表单，它以HttpServletRequest为数据输入
     */
    private void parseRequestForm()
        {
        // A new processor per parse is handed the same table and temp directory, so body fields
        // join the chains built from the query string.
        RFC1867Processer rfc1867processer=new RFC1867Processer();
        rfc1867processer.process(m_request,m_allPart,m_strTempPath);
    }
            
    
   
	    /**
     * 见javaCOS4.0API
     */
    public void removeAttribute(String strName) 
    {   
        m_request.removeAttribute(strName);
    }
    
	    /**
     * 见javaCOS4.0API
     */
    public void setAttribute(String strName, Object obj)
    {   
        // Attributes live on the wrapped request, so they are shared with any code that still
        // holds the original object.
        m_request.setAttribute(strName, obj );
    }
    
	    /**
     * 不支持，忽略设置
     */
    public void setCharacterEncoding(String strEnc) 
    {
    }       

    
    
    //**********************************************************************
    //
    // 测试
    //
    //**********************************************************************
    public static void main(String args[])
    {
        // Expects three arguments: a working directory, then a headers file name and a body file
        // name, both resolved inside that directory; the directory also serves as the temp path.
        String temppath=args[0];
        String strPropFileName=args[1];
        String strBodyFileName=args[2];
        // This assigns a static field, so the body encoding changes for every RFC1867InputStream
        // user in the JVM, not just this run.
        RFC1867InputStream.POST_ENCODING="UTF-8";
        Request req=new Request();
        Properties properties=new Properties();
        try{
            InputStream instemp=new FileInputStream(new File(temppath+"/"+strPropFileName));
            // The properties file supplies the header set of a stand-alone Request, so the
            // processor can be run without a servlet container.
            properties.load(instemp);
            instemp.close();
            req.setHeaders(properties);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        // The test calls the processor directly with its own table and bypasses the wrapper, so
        // the query-string step and lazy caching are not exercised.
        Hashtable allPart=new Hashtable();      
        RFC1867Processer rfc1867processer=new RFC1867Processer();
        try{
            req.setInputStream(new FileInputStream(new File(temppath+"/"+strBodyFileName)));
            rfc1867processer.process(req,allPart,temppath);
        }catch(Exception e){
                    e.printStackTrace();
            return;
        }
        
        // The body file is assumed to contain a part named "MyFile"; the lookup returns only the
        // newest part for that name.
        RFC1867FormPart myfile=(RFC1867FormPart)allPart.get("MyFile");
        long n=myfile.getSize();
        try{
            // Copying the part out comes before the size check, and a failure there is only
            // printed, so the check still runs.
            myfile.writeTo(new File("/c:/Users/testuser/Desktop/temppart.txt"));
        }catch(Exception e){
            e.printStackTrace();
        }
        // The part size is compared with a fixed expected byte count. On a mismatch the actual
        // size goes to stderr and the table is not printed.
        if (n!=571L){
            System.err.println("error,size="+n);
            return;
        }
        // Prints the whole table, then the uploaded file name and the size that passed the check.
        System.out.println(allPart);
        System.out.println(myfile.getFileName()+":"+n);
        }
    
}

/*
 * Runs one HTTP request through a native filtering library loaded with JNA and returns a map that
 * tells the calling servlet filter what to do next. inspector picks the library path from the OS
 * name and osBit, asks the library for its default property (three real-IP header names), copies
 * request fields into the fixed-size buffers of a RequestInfoStruct and calls the pre-processing
 * policy check. POST bodies are read through a wrapper, which is then passed to two more checks
 * and to the next filter. The response is captured by DfResponseWrapper and given to the response
 * check. Each exit goes through prepareSendDataToFilter; the action and debugMod fields are
 * written by inspector and shared by all calls on the same instance.
 */
package com.df.main;

import com.df.net.DfResponseWrapper;
import com.df.net.MultiReadHttpServletRequest;
import com.df.net.UrlencodedWrapper;
import com.df.structureVO.ExportPropertyStruct;
import com.df.structureVO.PostFormData;
import com.df.structureVO.PostInfo;
import com.df.structureVO.RequestInfoStruct;
import com.df.utils.LibFilterI;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DfFilterModule_1mod_base{
	
	/**
	 * Holds the latest library check result; inspector assigns it before reading it and folds
	 * codes 1, 2, 5 and unknown codes into 1.
	 */
	int action = 1;
	/**
	 * Set to true by inspector when debug is 1 or more and not cleared there when debug is 0, so
	 * later calls on this instance keep logging.
	 */
	boolean debugMod = false;
	
	//for test
	public void leetest() {
		System.out.println("leetest <refresh DfFilterModule> print");
	}
	
	/*
	 * DF inspector Logic 
	 * 	for original web server after filter process
	 */
	public Map<String, Object> inspector(ServletRequest request, ServletResponse response, FilterChain filterChain, String encoding, String osBit, int debug) {
		
		// set variables
		HttpServletRequest req = (HttpServletRequest) request;
		// The casts throw ClassCastException for non-HTTP objects; everything below needs HTTP
		// headers, the method and the query string.
		HttpServletResponse res = (HttpServletResponse) response;
		Map<String, Object> resultMap = new HashMap<>();
		
		// On Windows the path depends on osBit; on any other OS a single shared-object path is
		// used whatever osBit says.
		String modulePath = "";
		//os check (Operation System)
		if(System.getProperty("os.name").toLowerCase().startsWith("window") == true) {
			if(osBit.equals("64")) {
				modulePath = "C:\\DeepFinder\\bin\\libfilter64";
			}else if(osBit.equals("32")) {
				modulePath = "C:\\DeepFinder\\bin\\libfilter32";
			}
		}else {
			modulePath = "/usr/local/deepfinder/lib/libfilter.so";
		}
		
		if (debug >= 1) {
			debugMod = true;
		}
		
		
		//loading
		LibFilterI libFilter = Native.loadLibrary(modulePath, LibFilterI.class);
		
		//Start Logic for DF 
		libFilter.LIBFILTER_ThreadStart(0);
		
		// By this point ThreadStart(0) has run, so the thread is started before any other library
		// call, including the log writes.
		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("======= REQUEST inspector( "+getClass().getName()+" ) =======");
		}
		if (debugMod) {
			System.out.println("======= REQUEST inspector( "+getClass().getName()+" ) =======");
		}

		//#1.GetDefaultProperty  
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		// The four flags are cleared before the struct is passed by reference, so the library
		// receives zeros for them.
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		// Three slots for header names carrying the client's real IP, each read from one 40-byte
		// segment of szRealIP.
		String realIpList[] = new String[3];//real_ip 개수가 3개가 기본
		// 120 bytes is three 40-byte segments, read back below at offsets 0, 40 and 80.
		byte realIpBuffer[] = new byte[120];
		
		// Every branch writes 0, so the loop leaves the whole buffer zeroed, as a new Java byte
		// array already is.
		for (int i = 0; i < realIpBuffer.length; i++) {
			
			if (i >= 0 && i < 40) {
				realIpBuffer[i] = 0;
			}else if(i >= 40 && i < 80) {
				realIpBuffer[i] = 0;
			}else if (i >= 80 && i < 120) {
				realIpBuffer[i] = 0;
			}
		}
		
		// The buffer goes into the struct before the call; szRealIP is read back from the same
		// struct after it.
		exportProperty.setSzRealIP(realIpBuffer);
		
		// Only a return of 1 makes the code read the names; otherwise all three slots stay null
		// and the header loop skips them.
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
		
		if (property_rtn == 1) {

			// Only bytes above zero are appended as chars, so zero padding and bytes with the high
			// bit set (negative in Java) are dropped.
			for (int i = 0; i < 40; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					realIpList[0] += (char) exportProperty.szRealIP[i];
				}
			}

			for (int i = 40; i < 80; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					realIpList[1] += (char) exportProperty.szRealIP[i];
				}
			}

			for (int i = 80; i < 120; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					realIpList[2] += (char) exportProperty.szRealIP[i];
				}
			}
		}
		
		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("LOAD COMPLETE ( " + modulePath + " )");
		}
		
		
		//initial variable for libFilter
		int req_urlsize = 0;
		byte req_method_type = 0;
		String req_domain="", req_remote_ip="";
		String req_method="", req_url="";
		String req_filename ="", req_content_type="";
		String req_referer = "", req_query="";
		String req_cookie = "", req_boundary = "";
		String errPage = "";
		String req_protocol = "";
		req_protocol =req.getProtocol();
		//nURLLineSize라는 변수가 만들어졌다고 한다. 그것에 들어갈 매개변수 설정
		//1. header로부터 데이터 가져오기(header정보 fetch)
		req_url = req.getRequestURI(); // /DeepFinderLab/index.html
		// Length in chars of the path alone; the query string is not part of getRequestURI.
		req_urlsize =req_url.length();
		// The Host header can be absent, so null becomes an empty string and the length checks
		// below can run.
		req_domain = req.getHeader("host"); // domain 주소
		if (req_domain == null) {
			req_domain = "";
		}
		// Default client address; it is replaced below by the value of a header whose name appears
		// in a real-IP entry.
		req_remote_ip = req.getRemoteAddr(); // 접속 ip 주소
		// Fallback page used by prepareSendDataToFilter when a 404 or 500 page is null.
		errPage = req.getContextPath() +"/DfError";

		// extention 제외(차단시 특정 확장자로 들어오는 경우 까지 check하게 됨)
		//get file extention
		String extPath = req_url.replaceAll(";[^/]*", ""); // ;경로 파라미터 제외
		// Everything after the last dot is taken; with no dot lastIndexOf gives -1 and the whole
		// path is kept. Example: /app/style.CSS;jsessionid=x loses the path parameter, gives CSS,
		// then css after lowercasing.
		String ext = extPath.substring( extPath.lastIndexOf(".")+1 , extPath.length() ); 
		// getRequestURI leaves out the query, so this split only matters when a question mark is
		// in the path itself.
		if(ext.contains("?")) {							//get file extension
			ext = ext.split("\\?")[0];
		}
		ext = ext.toLowerCase();
		
		// css and js requests skip every library check and the chain here; they reach the final
		// return with action 9 and null pages.
		if( ext.equals("css") || ext.equals("js") ) {

		} else {

			if (req.getHeader("content-type") != null) {
				req_content_type = req.getHeader("content-type");

				// Example: multipart/form-data; boundary=abc gives req_boundary abc, since
				// substring(9) drops the nine characters of boundary=.
				if( req_content_type.contains(";") ) {
					// get boundary
					for (String param : req_content_type.split(";")) {
						if (param.trim().toLowerCase().startsWith("boundary=")) {
							req_boundary = param.trim().substring(9);
						}
					}
				}
			}

			if (req.getHeader("referer") != null) {
				req_referer = req.getHeader("referer");
			}
			// Null when the request has no query; later uses check for null before appending it.
			req_query = req.getQueryString(); // a=b&c=d
			req_method = req.getMethod(); // POST, GET, HEAD, ..
			if (req_method.equals("GET")) {
				req_method_type = 1;
			} else if (req_method.equals("POST")) {
				req_method_type = 2;
			} else if (req_method.equals("HEAD")) {
				req_method_type = 3;
			} else {
				req_method_type = 0;
			}
			// May be null; it is stored as is in szCookie.
			req_cookie = req.getHeader("cookie"); // cookie info

			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" ----------- REQUEST info -----------");
				libFilter.LIBFILTER_WriteFilterLogMsg("req_url:: " + req_url );
				libFilter.LIBFILTER_WriteFilterLogMsg("req_urlsize:: " + req_urlsize );
				libFilter.LIBFILTER_WriteFilterLogMsg("req_domain:: " + req_domain );
				libFilter.LIBFILTER_WriteFilterLogMsg("req_remote_ip:: " + req_remote_ip );
				libFilter.LIBFILTER_WriteFilterLogMsg("req_content_type:: " + req_content_type );
				libFilter.LIBFILTER_WriteFilterLogMsg("req_referer:: " + req_referer );	
				libFilter.LIBFILTER_WriteFilterLogMsg("req_query:: " + req_query );					
				libFilter.LIBFILTER_WriteFilterLogMsg("req_method:: " + req_method );										
				// cookie values are not written to the log, only their length
				libFilter.LIBFILTER_WriteFilterLogMsg("req_cookie:: " + (req_cookie == null ? "null" : "(" + req_cookie.length() + " chars)") );										
				libFilter.LIBFILTER_WriteFilterLogMsg("--------------------------------------");			
			}


			RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
			// Builds name: value lines that follow the request line in szRawHeader.
			StringBuffer req_header = new StringBuffer();
			ArrayList List_HeaderName = new ArrayList();	ArrayList List_HeaderValue = new ArrayList();
			String realIP = "1.1.1.1";

			// Names and values go into two lists in the same order, which later become the
			// parallel pointer arrays szHeaderName and szHeaderValue.
			for (Enumeration hNames = req.getHeaderNames(); hNames.hasMoreElements();) {
				String name = (String) hNames.nextElement();
				String value = req.getHeader(name);
				
				List_HeaderName.add(name);
				List_HeaderValue.add(value);
				
				req_header.append(name + ": ");
				req_header.append(value + "\n");

				// A header counts as the client address when its lowercased name is contained in a
				// real-IP entry; the break only leaves the inner loop, so with several matching
				// headers the last one wins.
				for (int i = 0; i < realIpList.length; i++) {
					if (realIpList[i] != null && name != null) {
						if (realIpList[i].toLowerCase().contains(name.toLowerCase()) == true) {
				
							req_remote_ip = value;
							break;
						}

					}
				}
			}

			requestInfo.nUrlLineSize = req_urlsize;
			requestInfo.cMethod = req_method_type; //URL Method type (1= GET, 2=POST, 3=HEAD, 0=ELSE)

			// Each string is cut to buffer size minus one so setString's terminating zero fits for
			// single-byte text, then read back as a byte array of the full size. Example: a
			// 200-char host is cut to 127 chars in 128 bytes.
			Memory mDomain = new Memory(128);
			if( req_domain.length() > 128 -1 ) {
				req_domain = req_domain.substring(0, 128-1);
			}
			mDomain.setString(0, req_domain);
			requestInfo.szDomain = mDomain.getByteArray(0, 128);

			// 21 bytes hold up to 20 characters, enough for a dotted IPv4 address; longer
			// addresses are cut.
			Memory mRemoteIP = new Memory(21);
			if( req_remote_ip.length() > 21 -1 ) {
				req_remote_ip = req_remote_ip.substring(0, 21-1);
			}
			mRemoteIP.setString(0, req_remote_ip);
			requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);

			Memory mMethod = new Memory(16);
			if( req_method.length() > 16 -1 ) {
				req_method = req_method.substring(0, 16-1);
			}
			mMethod.setString(0, req_method);
			requestInfo.szMethod = mMethod.getByteArray(0, 16);

			Memory mFixedURI = new Memory(2560);
			if( req_url.length() > 2560-1 ) {
				req_url = req_url.substring(0, 2560-1);
			}
			mFixedURI.setString(0, req_url);
			requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);

			// Sent as an empty string.
			Memory mRealFileName = new Memory(1024);
			mRealFileName.setString(0, "");
			requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);

			Memory mContentType = new Memory(256);
			if( req_content_type.length() > 256-1 ) {
				req_content_type = req_content_type.substring(0, 256-1);
			}
			mContentType.setString(0, req_content_type);
			requestInfo.szContentType = mContentType.getByteArray(0, 256);

			// Unlike szFixedURI this field carries path plus ?query, cut to 4095 chars.
			Memory mRequestURI = new Memory(4096);
			String mRequestURIStr = req_url + (req_query != null ? "?" + req_query : "");
			if( mRequestURIStr.length() > 4096-1 ) {
				mRequestURIStr = mRequestURIStr.substring(0, 4096-1);
			}
			mRequestURI.setString(0, mRequestURIStr);
			requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);


			// Cookie and query string are passed as Java strings, not fixed buffers, and may be
			// null.
			requestInfo.szCookie = req_cookie;

			Memory mReferer = new Memory(1024);
			if( req_referer.length() > 1024-1 ) {
				req_referer = req_referer.substring(0, 1024-1);
			}
			mReferer.setString(0, req_referer);
			requestInfo.szReferer = mReferer.getByteArray(0, 1024);

			// The three redirect buffers go in empty; after the pre-processing check 01 is read as
			// the 404 page, 02 as the 500 page and 03 as the redirect page.
			Memory mRedirPg01 = new Memory(256);
			mRedirPg01.setString(0, "");
			requestInfo.szRedirPg01 = mRedirPg01.getByteArray(0, 256);

			Memory mRedirPg02 = new Memory(256);
			mRedirPg02.setString(0, "");
			requestInfo.szRedirPg02 = mRedirPg02.getByteArray(0, 256);

			Memory mRedirPg03 = new Memory(256);
			mRedirPg03.setString(0, "");
			requestInfo.szRedirPg03 = mRedirPg03.getByteArray(0, 256);

			Memory mRedirArgs = new Memory(1024);
			mRedirArgs.setString(0, "");
			requestInfo.szRedirArgs = mRedirArgs.getByteArray(0, 1024);

			// The raw header begins with a request line such as GET /a/b?x=1 HTTP/1.1, built from
			// the possibly truncated req_url.
			requestInfo.szQueryString = req_query;

			//req_method + req_url + req_protocol + req_header
			requestInfo.szRawHeader = req_method+" "+req_url+(req_query != null ? "?"+req_query : "")+" "+req_protocol+"\n"+req_header.toString();


			// Pointer width in bytes used to step through the StringArray's native pointer table:
			// 8 for 64, 4 for 32.
			int pointerSize = 0;
			if (osBit.equals("64")) {
				pointerSize = 8;
			} else if (osBit.equals("32")) {
				pointerSize = 4;
			}

			// HeaderName
			String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
			StringArray strArr_HeaderName = new StringArray(arr_HeaderName);

			// The loop runs one past the last header and so also copies the null entry that
			// StringArray places after its strings.
			for (int num = 0; num <= arr_HeaderName.length; num++) {
				requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
			}

			// HeaderValue
			String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
			StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);

			for (int num = 0; num <= arr_HeaderValue.length; num++) {
				requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
			}

			// 2. CheckPolicyOnPreProc 호출 (szRedirPg 는 호출 후 채워진다)
			action = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);

			// Each redirect buffer is read up to its first zero byte; a buffer that starts with
			// zero or has no zero gives an empty string.
			String err404Str = "";

			int redirectLength = 0;
			for (int i = 0; i < requestInfo.szRedirPg01.length; i++) {
				if (requestInfo.szRedirPg01[i] == '\0') {
					redirectLength = i;
					break;
				}
			}

			if (redirectLength > 0) {
				err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
			} else {
				err404Str = "";
			}

			String err500Str = "";

			redirectLength = 0;
			for (int i = 0; i < requestInfo.szRedirPg02.length; i++) {
				if (requestInfo.szRedirPg02[i] == '\0') {
					redirectLength = i;
					break;
				}
			}
			
			if (redirectLength > 0) {
				err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
			} else {
				err500Str = "";
			}

			String redirectStr = "";

			redirectLength = 0;
			for (int i = 0; i < requestInfo.szRedirPg03.length; i++) {
				if (requestInfo.szRedirPg03[i] == '\0') {
					redirectLength = i;
					break;
				}
			}
			
			if (redirectLength > 0) {
				redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
			} else {
				redirectStr = "";
			}
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: "+action);
			}
			// Codes map to results: 0 and 4 return action 4, 3 returns action 3, and any other
			// code continues with action 1. These early returns carry flag 1 and no response body.
			if (action == 0) {
				return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
			}else if(action == 1 || action == 2 || action == 5) {
				action = 1;
			}else if (action == 4) {
				return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
			}else if(action == 3) {
				return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
			}else{
				action = 1;
			}

			// Only one wrapper is created, chosen by content type; the same content-type test is
			// repeated before doFilter so the matching wrapper is forwarded.
			MultiReadHttpServletRequest reqWrapper = null;
			UrlencodedWrapper reqWrapper2 = null;

			if (req_method.equals("POST")) {

				int reqBodysize = 0;
				String reqBody = "";
				String req_content_length = req.getHeader("content-length");

				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+req_content_type+"]");
				}
				
				PostInfo.ByReference postInfo = new PostInfo.ByReference();

				// multipart/form-data
				if( req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml")
						|| req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text") ){
					//multipart/form-data
					reqWrapper = new MultiReadHttpServletRequest(req);

					try {
						// The body is read from reqWrapper, the same object later passed down the
						// chain, not from req; the Reader is decoded with the platform charset.
						byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getReader());
						reqBodysize = reqBodyarr.length;
						if( reqBodyarr.length == 0 ) {
							postInfo.pPostData = null;
						} else {
							// The bytes are copied into native memory that pPostData points to; an
							// empty body sends a null pointer instead.
							Pointer ptr = new Memory(reqBodyarr.length);

							ptr.write(0,reqBodyarr,0,reqBodyarr.length);
							postInfo.pPostData = ptr;
							ptr.clear(0);
						}
						//set req_body
						reqBody = new String(reqBodyarr);

						// Content codes sent to the library: 1 multipart, 4 xml, 5 json, 6 other
						// text; the url-encoded branch uses 3.
						if(req_content_type.toLowerCase().contains("multi")) {//multipart/form-data
							postInfo.cContentType = 1;
						} else if( req_content_type.toLowerCase().contains("xml")) {//application/xml
							postInfo.cContentType = 4;
						} else if( req_content_type.toLowerCase().contains("json")) {//application/json
							postInfo.cContentType = 5;
						} else {//text/plain
							postInfo.cContentType = 6; 
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					//application/x-www-form-urlencoded
					reqWrapper2 = new UrlencodedWrapper(req);
					// Each value of a repeated key gives its own pair. Example: a=1 and b=[2,3]
					// give a=1&b=2&b=3&, with order following the map's iteration.
					Map map = reqWrapper2.getOrgParameterMap();

					Iterator it = map.entrySet().iterator();

					StringBuffer sb = new StringBuffer();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						Object key = entry.getKey();
						String[] value = (String[]) entry.getValue();

						//reqBody
						for (String v : value) {
							sb.append(key+"="+v+"&");
						}
					}

					//reset size
					int bodySize_system = 0, bodySize_utf = 0;

					try {
						bodySize_utf = reqBody.getBytes("utf-8").length;
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					//different by encoding
					if(encoding.toLowerCase().contains("utf")) {
						reqBody = sb.toString();
					} else {
						if(System.getProperty("os.name").toLowerCase().startsWith("window") == true) {

							try {
								reqBody = new String( sb.toString().getBytes(encoding), encoding);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						} else {
							try {
								//euc-kr
								reqBody = new String( sb.toString().getBytes("8859_1"), "euc-kr");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}

					}
					
					// Drops the trailing & added after the last pair; an empty body stays empty.
					if (reqBody.length() > 0) {
						reqBody = reqBody.substring(0, reqBody.length() - 1);
					} else {
						reqBody = reqBody.substring(0, reqBody.length());
					}

					//setString 이 쓰는 인코딩의 바이트 수
					reqBodysize = Native.toByteArray(reqBody).length - 1;
					
					// The extra byte holds the zero setString writes after the text.
					Pointer ptr = new Memory(reqBodysize+1);

					postInfo.pPostData = ptr;
					ptr.clear(0);

					ptr.setString(0, reqBody);

					postInfo.cContentType = 3;						
				}

				if (debugMod) 	libFilter.LIBFILTER_WriteFilterLogMsg("boundary: " + req_boundary);

				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----\n " + reqBody + "reqBody END ------\n");
				}

				// Timing and progress counters start at zero; nContentSize comes from
				// Content-Length when that header is present.
				postInfo.nStartSec = 0;
				postInfo.nStartUSec = 0;
				postInfo.nPostAttackCheck = 0;
				postInfo.nCurRecvLen = 0;

				postInfo.nContentSize = 0;

				if( req_content_length != null) {
					// parseInt throws NumberFormatException for a non-numeric Content-Length, and
					// nothing here catches it.
					postInfo.nContentSize = Integer.parseInt(req_content_length);
				}
				
				Memory mBoundary = new Memory(256);
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);
				postInfo.nBoundarySize = req_boundary.length(); // strlen byte 크기
				postInfo.nPostDataSize = reqBodysize;
				postInfo.FormData = new PostFormData();
				//3. CheckPolicyOnPrePost 호출
				action = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
				// The pre-post and post-data checks use the same code mapping as the
				// pre-processing check; the post-data check runs only if the pre-post check lets
				// the request continue.
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPrePost Result: "+action);
				}
				
				if (action == 0) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				}else if(action == 1 || action == 2 || action == 5) {
					action = 1;
				}else if (action == 4) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				}else if(action == 3) {
					return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
				}else{
					action = 1;
				}
				
				//4. CheckPolicyOnPostData 호출 
				action = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: "+action);
				}
				
				if (action == 0) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else if(action == 1 || action == 2 || action == 5) {
					action = 1;
				} else if (action == 4) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else if(action == 3) {
					return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else {
					action = 1;
				}

			}

			//5. CheckPolicyOnSendResponse 호출 & get responseBody
			ServletResponse responseWrapper = new DfResponseWrapper(res);

			// Stays 1 unless the raw-data check runs below.
			int resAction = 1;
			try {

				// POST requests are forwarded with the wrapper created above for the same content
				// type and with the capturing response wrapper.
				if (req_method.equals("POST")) {
		
					//multipart/form-data
					if( req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml")
							|| req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text") ){
						//multipart/form-data
						filterChain.doFilter(reqWrapper, responseWrapper);
					} else {
						//application/x-www-form-urlencoded
						if( req_content_type.toLowerCase().contains("encode") ) {
							filterChain.doFilter(reqWrapper2, responseWrapper);
						} else {
							filterChain.doFilter(reqWrapper2, responseWrapper);
						}
					}

				} else {
					
					if( ext.equals("css") || ext.equals("js") ) {

						if( !res.isCommitted() ){
							filterChain.doFilter(req, res);
						}

					} else {
						// Other methods go down the chain with the capturing wrapper unless the
						// response is already committed.
						if( !res.isCommitted() ){
							filterChain.doFilter(req, responseWrapper);
						}

					}
				}

				// Status is set to 200 without reading any status the downstream code set.
				requestInfo.nHttpStatus = HttpServletResponse.SC_OK;
				// The captured body is taken from the wrapper's toString.
				requestInfo.szResponseBody = responseWrapper.toString();

				if (debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("get ResponseBody::  " + responseWrapper.toString());
				}

				// getBytes uses the platform charset, so both sizes are byte counts in that
				// charset.
				requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
				requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length; //strlen byte length

				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::" + responseWrapper.getContentType());
				}
				// The response content type replaces the request's in szContentType; a null type
				// becomes an empty string.
				if( responseWrapper.getContentType() !=  null){
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0, responseWrapper.getContentType());
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);
				}else{
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0, "");
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);
				}

				// The return value is not used; the code then reads extra headers from
				// szExHeadName and szExHeadValue.
				libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
				//5 extra headers: 20 bytes per name, 100 bytes per value
				String arrExName[] = new String[5];
				for (int i = 0; i < 5; i++) {
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < 20; j++) {
						// Zero bytes are skipped rather than ending the name, so text after an
						// embedded zero is still appended. Example: name 2 uses bytes 40 to 59.
						if ((char) requestInfo.szExHeadName[i * 20 + j] > '\0') {
							sb.append((char) requestInfo.szExHeadName[i * 20 + j]);
						}
					}
					arrExName[i] = sb.toString();
				}

				String arrExVal[] = new String[5];
				for (int i = 0; i < 5; i++) {
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < 100; j++) {
						if ((char) requestInfo.szExHeadValue[i * 100 + j] > '\0') {
							sb.append((char) requestInfo.szExHeadValue[i * 100 + j]);
						}
					}
					arrExVal[i] = sb.toString();
				}

				// Only non-empty names are set, on the original response, so an all-zero slot adds
				// no header; setHeader replaces any header of the same name.
				for (int i = 0; i < 5; i++) {
					if (arrExName[i].equals("") == false && arrExName[i] != null) {
						res.setHeader(arrExName[i], arrExVal[i]);
					}
				}
				
				// A positive chunk-data flag runs the raw-data check, whose result becomes the
				// returned action without the code mapping used above.
				if( requestInfo.nCheckResponseChunkData > 0) {
					resAction = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
				}
			} catch (Exception e) {
				// Any failure while forwarding or checking is printed and rethrown unchecked, so
				// no result map is returned.
				e.printStackTrace();
				throw new RuntimeException(e);
			}
	
			// Flag 2 marks a request that went down the chain; the map also carries the captured
			// body.
			return prepareSendDataToFilter(resAction, err404Str, err500Str, redirectStr, errPage, 2, requestInfo.szResponseBody);
		}

		//static file (css, js)
		return prepareSendDataToFilter(9, null, null, null, errPage, 1, null);
	}
	
	/*
	 *  Fill up Map for Returning to Filter
	 *  Used after next chain process
	 *  (non-static pattern file and detecting pattern file are no next chain proc.)
	 */
	public Map<String, Object> prepareSendDataToFilter(
			int action, String err404Str, String err500Str, String redirectStr, String errPage, int flag, String fixedResponse
			){
		
		// A new map on each call, with keys action, err404Str, err500Str, redirectStr, flag and
		// fixedResponse.
		Map<String, Object> resultMap = new HashMap<>();

		resultMap.put("action", action);

		// A null 404 or 500 page falls back to errPage and a null redirect becomes empty;
		// inspector passes nulls only on the css and js path, and empty strings stay empty.
		if( err404Str == null) {
			err404Str = errPage;
		}

		if( err500Str == null) {
			err500Str = errPage;
		}

		if( redirectStr == null) {
			redirectStr = "";
		}

		resultMap.put("err404Str", err404Str);
		resultMap.put("err500Str", err500Str);
		resultMap.put("redirectStr", redirectStr);
		resultMap.put("flag", flag);
		// fixedResponse is null on every return from inspector except the one after the chain has
		// run.
		resultMap.put("fixedResponse", fixedResponse);
		
		return resultMap;
	}
}

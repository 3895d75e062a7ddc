/*
 * Checks each servlet request against policies in a native filtering library loaded through JNA,
 * then lets the request through and checks the captured response. inspector builds a request
 * structure from the URL, headers and client address and asks the library for a verdict. For POST
 * bodies, and for GET requests with a JSON content type, it runs two further checks. If the
 * request passes, it runs the filter chain into a copying response, then hands the body and
 * headers to the library again. Every outcome goes back as a map built by prepareSendDataToFilter,
 * which the caller reads to block, redirect or write the body.
 */
package com.df.main;

import com.df.net.HttpServletResponseCP;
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DfFilterModuleNew {
	
	/**
	 * Last verdict code from the library. Each inspector call overwrites it, so it is only
	 * meaningful during one call on this instance.
	 */
	int action = 1;
	int resAction_r = 1;
	
	/**
	 * Set to true by inspector when debug is 1 or more. Nothing here sets it back to false, so it
	 * stays on for later calls on the same instance.
	 */
	boolean debugMod = false;
	
	public DfFilterModuleNew() {
		
	}

	/**
	 * Prints a marker line that includes str. The request argument is not used.
	 */
	public void leetest(String str, ServletRequest request){
		System.out.println("leetest <refresh DfFilterModule> print !! + ("+ str + ")");
	}
	
	/**
	 * 디파인더에 전달할 HTTP 요청 정보를 보내주는 메소드(요청/응답 모두)
	 */
	public Map<String, Object> inspector(ServletRequest request, ServletResponse response, FilterChain filterChain, String encoding, String osBit, int debug, List<String> extList) {
		
		String result_str = ""; 
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		Map<String, Object> resultMap = new HashMap<String,Object>();
		String modulePath = "";
		
		// On Windows the file depends on osBit. Any value other than "64" or "32" leaves the path
		// empty. Every other OS uses the single shared object path.
		if(System.getProperty("os.name").toLowerCase().startsWith("window")) {
			if(osBit.equals("64")) {
				modulePath = "C:\\DeepFinder\\bin\\libfilter64";
			}else if(osBit.equals("32")) {
				modulePath = "C:\\DeepFinder\\bin\\libfilter32";
			}
		} else {	
			modulePath = "/usr/local/deepfinder/lib/libfilter.so";
		}
		
		
		if(debug >= 1) {
			debugMod = true;
		}	
		
		LibFilterI libFilter = Native.loadLibrary(modulePath, LibFilterI.class);
		
		// Called before any other library function in this method, with 0 as its argument.
		libFilter.LIBFILTER_ThreadStart(0);
		
		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("======= REQUEST inspector( " + this.getClass().getName()+" ) =======");
		}
		if(debugMod) {
			System.out.println("======= REQUEST inspector( " + this.getClass().getName()+" ) ======="); 
		}
		// All four flags start at 0 before the library fills in its defaults.
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);		

		String[] realIpList = new String[3];

		// Three 40-byte slots, one per configured header name that may carry the client's real
		// address: bytes 0-39, 40-79 and 80-119.
		byte[] realIpBuffer = new byte[120];
		for (int i = 0; i < 40; i++){
			realIpBuffer[i] = 0;
	    }
		for (int i = 40; i < 80; i++){
			realIpBuffer[i] = 0;
	    }
		for (int i = 80; i < 120; i++){
			realIpBuffer[i] = 0;
	    }

		exportProperty.setSzRealIP(realIpBuffer);

		// A return of 1 means the library filled the structure. Only then are the real-IP header
		// names read from the buffer.
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);

		//설정 확인
		if(property_rtn == 1) {
			// Each slot's non-zero bytes are appended to a null array element. String
			// concatenation onto null starts the text with "null", for example
			// "nullX-Forwarded-For", which is why that prefix is stripped further down.
			for (int i = 0; i < 40; i++){
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[0] += ((char)exportProperty.szRealIP[i]);
				}
			}
			for (int i = 40; i < 80; i++){
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[1] += ((char)exportProperty.szRealIP[i]);
				}
			}
			for (int i = 80; i < 120; i++){
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[2] += ((char)exportProperty.szRealIP[i]);
				}
			}
		}
		
		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("LOAD COMPLETE ( " + modulePath+ " )");
		}
		int req_urlsize 					= 0;
		byte req_method_type 			    = 0;
		String req_domain 					= "";
		String req_remote_ip_org			= "";
		String req_remote_ip 				= "";
			   
		String req_method 					= "";
		String req_full_url 				= "";
		String req_url 						= "";
		String req_filename 				= "";
		String req_content_type 			= "";
		String req_referer 					= "";
		String req_query 					= "";
		String req_cookie 					= "";		
		String req_boundary				 	= "";	
		String errPage = "";	
		String req_protocol = "";
		
		req_protocol = req.getProtocol();
		
		req_url = req.getRequestURI();
		req_urlsize 	    = req_url.length();
		req_domain 		    = req.getHeader("host");
		if(req_domain == null) {
			req_domain = "";
		}
		
		req_remote_ip_org 	= req.getRemoteAddr();
		req_remote_ip 	    = req.getRemoteAddr();
		
		//차단페이지 정보
		errPage = req.getContextPath() + "/" + "DfError";
		
		
		//검사 예외영역 처리
		boolean extchk_flg = false;
		// Drops path parameters before taking the extension. "/a/b.css;jsessionid=X" becomes
		// "/a/b.css" and then "css". A path with no dot gives lastIndexOf -1, so the whole path
		// becomes ext and matches no extension.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".")+1, extPath.length());
		
		if(ext.contains("?")) {
			ext = ext.split("\\?")[0];
		}
		ext = ext.toLowerCase();

		// Blank entries in extList are ignored, and matching is exact against the lower-cased
		// extension.
		if(extList.size() > 0) {
			for(int chkext = 0; chkext < extList.size(); chkext++) {
				if(extList.get(chkext) != null && !extList.get(chkext).equals("")) {
					if(ext.equals(extList.get(chkext))) {
						extchk_flg = true;
						break;
					}
				}
			}
		}
		if(!extchk_flg) {
			//css, js 제외
			if(ext.equals("css") || ext.equals("js")) {
				extchk_flg = true;
			}
		}
		
		// Excluded requests return action 9 with null pages, so both error pages fall back to
		// errPage and the chain is never run here.
		if(extchk_flg) {
			return prepareSendDataToFilter(9, null, null, null, errPage, 1, null);
		}
		
		
		if(req.getHeader("content-type") != null) {
			req_content_type = req.getHeader("content-type");
			if(req_content_type.contains(";")) {
				for(String param : req_content_type.split(";")) {
					// "boundary=" is 9 characters long, so substring(9) keeps only the value.
					// "multipart/form-data; boundary=XyZ" gives "XyZ".
					if(param.trim().toLowerCase().startsWith("boundary=")) {
						req_boundary = param.trim().substring(9);
					}
				}
			}
		}
		
		if(req.getHeader("referer") != null) {
			req_referer = req.getHeader("referer");			
		}
		
		req_query = req.getQueryString();
	
		req_method = req.getMethod();
		
		// Method codes for the library: GET 1, POST 2, HEAD 3, and anything else 0.
		if(req_method.equals("GET")) {
			req_method_type = 1;
		} else if(req_method.equals("POST")) {
			req_method_type = 2;
		} else if(req_method.equals("HEAD")) {
			req_method_type = 3;
		} else {
			req_method_type = 0;
		}
		
		req_cookie = req.getHeader("cookie");
		
		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" ----------- REQUEST info -----------");
			libFilter.LIBFILTER_WriteFilterLogMsg("req_url:: " 				+ req_url);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_urlsize:: " 			+ req_urlsize);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_domain:: " 			+ req_domain);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_remote_ip:: " 	    + req_remote_ip);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_content_type:: "     + req_content_type);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_referer:: "          + req_referer);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_query:: "            + req_query);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_method:: "           + req_method);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_cookie:: "           + req_cookie);
			libFilter.LIBFILTER_WriteFilterLogMsg("--------------------------------------");
		}

		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
		
		StringBuffer req_header = new StringBuffer();
		ArrayList List_HeaderName = new ArrayList();
		ArrayList List_HeaderValue = new ArrayList();
		
		String realIP = "1.1.1.1";

	    Enumeration hNames = req.getHeaderNames();
	    
		Map<String,String> realIpListMap = new HashMap<String,String>();

	    while (hNames.hasMoreElements()) {
	    	 
	      String name = (String) hNames.nextElement();
	      String value = req.getHeader(name);
	      
	      List_HeaderName.add(name);
	      List_HeaderValue.add(value);
	      
	      req_header.append(name + ": ");
	      req_header.append(value + "\n");

	      for(int i=0; i<realIpList.length; i++){
	    	  if(realIpList[i] != null && name != null) {
		    	  if(realIpList[i].toLowerCase().contains(name.toLowerCase())) {
		    		  if(value.contains(",")) {
			    		  req_remote_ip = value.split(",")[0]; 
		    		  }else {
		    			  req_remote_ip = value;
		    		  }
		    		  realIpListMap.put(name.toLowerCase(), req_remote_ip);
		    	  }
	    	  }
		  }
	    }

	    // Slot order sets priority. The first slot whose name, with "null" removed, maps to a
	    // non-empty value becomes the remote IP.
	    for(int q=0; q<realIpList.length; q++){

	    	if(realIpList[q] != null) {
			  String tmpKey = realIpList[q].replace("null", "");
			  String tmpValue = realIpListMap.get(tmpKey);
	    	  if(tmpValue != null && !tmpValue.equals("")) {
	    		  req_remote_ip = tmpValue;
	    		  break;
	    	  }
	    	}
		}
	      
	    // Falls back to the socket address when no header supplied a usable value.
	    if(req_remote_ip == null || req_remote_ip.equals("")) {
	    	req_remote_ip = req_remote_ip_org;
	    }

	    /*
	     *	Property Setting
	 	 */
		requestInfo.nUrlLineSize = req_urlsize;
		
		requestInfo.cMethod = req_method_type; 
		
		// Each text field goes into a fixed-size NUL-terminated native buffer. The text is cut to
		// size minus one so the terminator fits: 127 characters for the 128-byte domain buffer.
		Memory mDomain = new Memory(128);
		if(req_domain.length() > 127) {
			req_domain = req_domain.substring(0,127);
		}
		mDomain.setString(0, req_domain);
		requestInfo.szDomain = mDomain.getByteArray(0, 128);
		
		// Holds up to 20 characters plus the terminator, enough for a dotted IPv4 address; longer
		// text is cut.
		Memory mRemoteIP = new Memory(21);
		if(req_remote_ip.length() > 20) {
			req_remote_ip = req_remote_ip.substring(0,20);
		}
		mRemoteIP.setString(0, req_remote_ip);
		requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);
		
		Memory mMethod = new Memory(16);
		if(req_method.length() > 15) {
			req_method = req_method.substring(0,15);
		}
		mMethod.setString(0, req_method);
		requestInfo.szMethod = mMethod.getByteArray(0, 16);
		
		Memory mFixedURI = new Memory(2560);
		
		if(req_url.length() > 2559) {
			req_url = req_url.substring(0,2559);
		}
		mFixedURI.setString(0, req_url);
		
		
		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);
		
		// This field and the three redirect buffers plus the argument buffer are passed empty. The
		// library may write into the redirect buffers during the pre-processing check.
		Memory mRealFileName = new Memory(1024);
		
		mRealFileName.setString(0, "");
		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);
		
		Memory mContentType = new Memory(256);
		if(req_content_type.length() > 255) {
			req_content_type = req_content_type.substring(0,255);
		}
		
		mContentType.setString(0, req_content_type);
		
		requestInfo.szContentType = mContentType.getByteArray(0, 256);
		
		Memory mRequestURI = new Memory(4096);
		
		// Path plus "?query" when there is a query string, cut to 4095 characters, for example
		// "/list.do?page=2".
		String mRequestURIStr = req_url + (req_query != null ? "?" + req_query : "");
		if(mRequestURIStr.length() > 4095) {
			mRequestURIStr = mRequestURIStr.substring(0,4095);
		}
		mRequestURI.setString(0, mRequestURIStr);
		
		requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);
		
		
		// Cookie and query string are passed as plain strings with no length limit. Either may be
		// null when the header or query is absent.
		requestInfo.szCookie = req_cookie;
		
		Memory mReferer = new Memory(1024);
		if(req_referer.length() > 1023) {
			req_referer = req_referer.substring(0,1023);
		}
		mReferer.setString(0, req_referer);
		requestInfo.szReferer = mReferer.getByteArray(0, 1024);
		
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
		
		
		requestInfo.szQueryString = req_query;
		
		// Rebuilds the request line and headers as text, for example "GET /x?q=1 HTTP/1.1\n"
		// followed by one "name: value\n" line per header.
		requestInfo.szRawHeader = req_method + " " + req_url+(req_query != null ? "?"+req_query : "")+" "+req_protocol + "\n" + req_header.toString();
		
		// Sets the stride used to read pointers out of the StringArray. For any osBit other than
		// "64" or "32" it stays 0, and every slot would get the first pointer.
		int pointerSize = 0; 
		if(osBit.equals("64")){
			pointerSize = 8;
		}else if(osBit.equals("32")){
			pointerSize = 4;
		}
		
		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
 		final StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
 		// Runs one step past the last header so the NULL pointer that JNA's StringArray adds at
 		// the end is copied too, ending the native list.
 		for(int num=0; num<=arr_HeaderName.length; num++){
 			requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
 		}

 		String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
 		final StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
 		for(int num=0; num<=arr_HeaderValue.length; num++){
 			requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
 		}
		 		


		/*
		 * GET Inspect 
		 */

		action = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);

		// Reads each redirect buffer up to its first zero byte. A buffer that starts with zero, or
		// that contains none, gives an empty string. Buffer 01 becomes the 404 page, 02 the 500
		// page and 03 the redirect target.
		String err404Str = "";
		int redirectLength = 0;
		for(int i=0; i<requestInfo.szRedirPg01.length; i++) {
			if(requestInfo.szRedirPg01[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			err404Str = new String(requestInfo.szRedirPg01,0,redirectLength);
		}else {
			err404Str = "";
		}
		
		String err500Str = "";
		redirectLength = 0;
		for(int i=0; i<requestInfo.szRedirPg02.length; i++) {
			if(requestInfo.szRedirPg02[i] == 0) {
				redirectLength = i;
				break;
			}
		}

		if(redirectLength > 0) {
			err500Str = new String(requestInfo.szRedirPg02,0,redirectLength);
		}else {
			err500Str = "";
		}
		
		String redirectStr = "";
		redirectLength = 0;
		for(int i=0; i<requestInfo.szRedirPg03.length; i++) {
			if(requestInfo.szRedirPg03[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			redirectStr = new String(requestInfo.szRedirPg03,0,redirectLength);
		}else {
			redirectStr = "";
		}

		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: " + action);
		}
		
		// Verdict mapping used after every check: 0 and 4 return action 4, and 3 returns action 3,
		// both with flag 1. Codes 1, 2 and 5 and any unknown code continue with action reset to 1.
		if(action == 0) {
			return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
		} else if(action == 1 || action == 2 || action == 5) {
			//no action
			action = 1;
		} else if(action == 4) {
			return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
		} else if(action == 3) {
			return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
		} else {
			action = 1;
		}

		MultiReadHttpServletRequest reqWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;
		
		/*
		 * POST Inspect 
		 */
		if(req_method.equals("POST")) {
			
			int reqBodysize = 0;
			String reqBody = "";
			String req_content_length = req.getHeader("content-length"); 
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+req_content_type+"]");
			}
			
			PostInfo.ByReference postInfo = new PostInfo.ByReference();

			//-------------------- MULTIPART, JSON, PLAIN --------------------
			
			if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")) {
				// The wrapper, not the original request, is passed down the chain for these types,
				// because the body has already been read here.
				reqWrapper = new MultiReadHttpServletRequest(req);
				
				try {
					byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getReader());
					reqBodysize = reqBodyarr.length;
					Pointer ptr = null;
					
					if(reqBodyarr.length == 0) {
						postInfo.pPostData = null;
					}else {
						ptr = new Memory(reqBodyarr.length);
						ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
						postInfo.pPostData = ptr;
						ptr.clear(0);
					}
					// Kept only for the debug log, decoded with the platform default charset.
					reqBody = new String(reqBodyarr);
					
					if(req_content_type.toLowerCase().contains("multi")) {
						postInfo.cContentType = 1;
					}else if(req_content_type.toLowerCase().contains("xml")) {
						postInfo.cContentType = 4;
					}else if(req_content_type.toLowerCase().contains("json")) {
						postInfo.cContentType = 5;
					}else {
						postInfo.cContentType = 6;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
			}else{ 

				//-------------------- ELSE --------------------
				reqWrapper2 = new UrlencodedWrapper(req);

				Map map = reqWrapper2.getOrgParameterMap();
			    Iterator it = map.entrySet().iterator();
			    StringBuffer sb = new StringBuffer();

			    while (it.hasNext()) {
			        Map.Entry entry = (Map.Entry) it.next();
			        Object key = entry.getKey();
			        String[] value = (String[]) entry.getValue();
			        for(String v : value) {
			        	sb.append((String) key).append("=").append(v).append("&");
			        }
			    }

				int bodySize_system = 0;
				int bodySize_utf = 0;

				try {
					bodySize_utf = reqBody.getBytes("utf-8").length;
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				// With a UTF encoding the text is used as is. On Windows it is round-tripped
				// through the configured encoding. Elsewhere the ISO-8859-1 bytes are reread as
				// EUC-KR.
				if(encoding.toLowerCase().contains("utf")){
					reqBody = sb.toString();
				}else{
					
					//window
					if(System.getProperty("os.name").toLowerCase().startsWith("window")){
						try {
							reqBody = new String(sb.toString().getBytes(encoding),encoding);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}else{
						//linux
						try {
							reqBody = new String(sb.toString().getBytes("8859_1"),"euc-kr");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}

				// Removes the trailing "&", turning "a=1&b=2&" into "a=1&b=2". An empty body stays
				// empty.
				if(reqBody.length() > 0){
					reqBody = reqBody.substring(0,reqBody.length() - 1);
				}else{
					reqBody = reqBody.substring(0,reqBody.length());
				}
				
				// setString 이 쓰는 인코딩의 바이트 수
				reqBodysize = Native.toByteArray(reqBody).length - 1;
				
				// One extra byte holds the terminator written by setString. This matches
				// reqBodysize, which excludes it.
				Pointer ptr = new Memory(reqBodysize+1);
					
				postInfo.pPostData = ptr;
				ptr.clear(0);
				ptr.setString(0, reqBody);
				
				postInfo.cContentType = 3;
			}
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("boundary: "+req_boundary);
			}
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----\n "+reqBody+"reqBody END ------\n");
			}
			
			// Timing and progress counters start at zero. nContentSize comes from Content-Length;
			// a non-numeric header makes parseInt throw out of this method.
			postInfo.nStartSec = 0;
			postInfo.nStartUSec = 0;
			
			postInfo.nPostAttackCheck = 0;
			postInfo.nCurRecvLen = 0;
			postInfo.nContentSize = 0;
			if(req_content_length != null) {
				postInfo.nContentSize = Integer.parseInt(req_content_length);
			}
			
			Memory mBoundary = new Memory(256);
			mBoundary.setString(0, req_boundary);
			postInfo.szBoundary = mBoundary.getByteArray(0, 256);
			postInfo.nBoundarySize = req_boundary.length();
			
			postInfo.nPostDataSize = reqBodysize;
			
			postInfo.FormData = new PostFormData();
			
			//POST 리퀘스트 헤더 검사
			action = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo );
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPrePost Result: " + action);
			}

			if(action == 0) {
				return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
			} else if(action == 1 || action == 2 || action == 5) {
				//no action
				action = 1;
			} else if(action == 4) {
				return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
			} else if(action == 3) {
				return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
			} else {
				action = 1;
			}
			
			//POST 내부 검사
			action = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: " + action);
			}

			if(action == 0) {
				return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
			} else if(action == 1 || action == 2 || action == 5) {
				//no action
				action = 1;
			} else if(action == 4) {
				return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
			} else if(action == 3) {
				return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
			} else {
				action = 1;
			}
		}else if(req_method.equals("GET")){
			
			// JSON만 검사
			if(req_content_type.toLowerCase().contains("json")) {

				int reqBodysize = 0;
				String reqBody = "";
				String req_content_length = req.getHeader("content-length"); 
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+req_content_type+"]");
				}
				
				PostInfo.ByReference postInfo = new PostInfo.ByReference();
				Pointer ptr = null;
				reqWrapper = new MultiReadHttpServletRequest(req);
				String deStr = reqWrapper.getQueryString();
				if(deStr != null) {
					try {
						reqBody = URLDecoder.decode(deStr, encoding);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// An empty decoded query sends a null data pointer with size 0. Otherwise the
				// bytes use the platform default charset.
				if(reqBody.getBytes().length == 0) {
					postInfo.pPostData = null;
				}else {
					ptr = new Memory(reqBody.getBytes().length);
					ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length);
					reqBodysize = reqBody.getBytes().length;
					postInfo.pPostData = ptr;
					ptr.clear(0);
				}
					
				postInfo.cContentType = 5;
				
				
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("boundary: "+req_boundary);
				}
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("GET reqBody START ----\n "+reqBody+"reqBody END ------\n");
				}
				
				postInfo.nStartSec = 0;
				postInfo.nStartUSec = 0;
				
				postInfo.nPostAttackCheck = 0;
				postInfo.nCurRecvLen = 0;
				postInfo.nContentSize = 0;
				if(req_content_length != null) {
					postInfo.nContentSize = Integer.parseInt(req_content_length);
				}
				
				Memory mBoundary = new Memory(256);
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);
				postInfo.nBoundarySize = req_boundary.length();
				
				postInfo.nPostDataSize = reqBodysize;
				
				postInfo.FormData = new PostFormData();
				
				//POST 리퀘스트 헤더 검사
				action = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo );
				
				if(action == 0) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else if(action == 1 || action == 2 || action == 5) {
					//no action
					action = 1;
				} else if(action == 4) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else if(action == 3) {
					return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else {
					action = 1;
				}
				
				//POST 내부 검사
				action = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
				
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: " + action);
				}

				if(action == 0) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else if(action == 1 || action == 2 || action == 5) {
					//no action
					action = 1;
				} else if(action == 4) {
					return prepareSendDataToFilter(4, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else if(action == 3) {
					return prepareSendDataToFilter(3, err404Str, err500Str, redirectStr, errPage, 1, null);
				} else {
					action = 1;
				}
			}
		}

		/*
		 * FilterChain  
		 */
		int resAction = 1;
		
		try {
			// Captures what later filters and the servlet write, so the body can be checked and
			// rewritten before it goes out.
			HttpServletResponseCP responseCopy = new HttpServletResponseCP(res);

			// The POST branch must pass the wrapper that matches how the body was read above. Both
			// sides of the inner "encode" test currently make the same call.
			if(req_method.equals("POST")) {
				if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") ||  req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")) {
					filterChain.doFilter(reqWrapper, responseCopy);
					responseCopy.flushBuffer(); 
				}else{
					if(req_content_type.toLowerCase().contains("encode")){
						filterChain.doFilter(reqWrapper2, responseCopy);
						responseCopy.flushBuffer();
					}else{
						filterChain.doFilter(reqWrapper2, responseCopy);
						responseCopy.flushBuffer();
					}
				}
			}else{
				// Non-POST requests are passed on only while the response is not committed.
				// Otherwise the chain is skipped and the copy stays empty.
				if(extchk_flg){
					if (!res.isCommitted()) {
						filterChain.doFilter(req, res); // No modifications required
					}
				}else{
					if (!res.isCommitted()) {
						filterChain.doFilter(req, responseCopy); // No modifications required
						responseCopy.flushBuffer();
					}
				}
			}

			/*
			 *Response Data With Filter
			 */
			byte[] copy = responseCopy.getCopy();

			// The status sent to the library is always 200, whatever the servlet set. The body is
			// decoded with the response charset.
			requestInfo.nHttpStatus = HttpServletResponse.SC_OK;
			requestInfo.szResponseBody = new String(copy, response.getCharacterEncoding());

			requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
			requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::"+ response.getContentType());
			}
			
			// Replaces the request content type with the response one, or an empty string, before
			// the response checks.
			if(response.getContentType() != null) {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0, response.getContentType());
				requestInfo.szContentType = mContentType2.getByteArray(0, 256);
			}else {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0, "");
				requestInfo.szContentType =  mContentType2.getByteArray(0, 256);
			}

			//Response Header Inspect
			libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
			
			// The library returns up to five extra headers, with names in 20-byte slots and values
			// in 100-byte slots. Non-zero bytes in a slot are joined into the text, so slot i
			// starts at i*20 for names and i*100 for values.
			String[] arrExName = new String[5];
			for(int i = 0; i < 5; i++) {
				StringBuffer sb = new StringBuffer();
				for(int j = 0; j < 20; j++) {
					if( (char)requestInfo.szExHeadName[i*20+j] > 0) {
						sb.append((char)requestInfo.szExHeadName[i*20+j]);
					}
				}
				arrExName[i] = sb.toString();
			}
			String[] arrExVal = new String[5];
			for(int i = 0; i < 5; i++) {
				StringBuffer sb = new StringBuffer();
				for(int j = 0; j < 100; j++) {
					if( (char)requestInfo.szExHeadValue[i*100+j] > 0) {
						sb.append((char)requestInfo.szExHeadValue[i*100+j]);
					}
				}
				arrExVal[i] = sb.toString();
			}
			// Only slots with a non-empty name become response headers. Each is set on the real
			// response, not on the copy.
			for(int i = 0; i <5; i++) {
				if(!arrExName[i].equals("") && arrExName[i] != null) {
					res.setHeader(arrExName[i], arrExVal[i]);
				}
			}
			//Response Body Inspect
			resAction = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
			result_str = requestInfo.szResponseBody;
		}catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return prepareSendDataToFilter(resAction, err404Str, err500Str, redirectStr, errPage, 2, result_str);
	}
	
	/**
	 * Wraps a verdict in a map under the keys action, err404Str, err500Str, redirectStr, flag and
	 * fixedResponse. Null error pages fall back to errPage and a null redirect becomes an empty
	 * string. Callers in this code pass flag 1 for returns made before the chain runs and flag 2
	 * afterwards, together with the inspected body.
	 */
	public Map<String,Object> prepareSendDataToFilter(int action, String err404Str, String err500Str, String redirectStr, String errPage, int flag, String fixedResponse) {
		Map<String,Object> resultMap = new HashMap<String, Object>();
		
		resultMap.put("action", action);
		
		if(err404Str == null) {
			err404Str = errPage;
		}
		if(err500Str == null) {
			err500Str = errPage;
		}
		if(redirectStr == null) {
			redirectStr = "";
		}
		
		resultMap.put("err404Str", err404Str);
		resultMap.put("err500Str", err500Str);
		resultMap.put("redirectStr", redirectStr);
		resultMap.put("flag", flag);
		resultMap.put("fixedResponse", fixedResponse);
		
		return resultMap;
	}
	
	
	
}

/*
 * Runs each servlet request and its response past a native policy library loaded through JNA, and
 * reports each verdict in a result map. inspector copies request fields into fixed-size native
 * buffers and calls CheckPolicyOnPreProc. For POST it also reads or rebuilds the body and calls
 * CheckPolicyOnPrePost and then CheckPolicyOnPostData; any blocking, redirect or bypass verdict
 * ends it early through prepareSendDataToFilter. inspectorRes needs the wrapper, requestInfo and
 * reqInfo from inspector's map, so it must run after inspector. It then runs the filter chain,
 * hands the captured body to CheckPolicyOnSendResponse and copies any extra headers the library
 * returns. The fields action and debugMod are shared by both methods across calls on the same
 * instance.
 */
package com.df.main;

import com.df.net.MultiReadHttpServletRequest;
import com.df.net.UrlencodedWrapper;
import com.df.structureVO.ExportPropertyStruct;
import com.df.structureVO.PostFormData;
import com.df.structureVO.PostInfo;
import com.df.structureVO.RequestInfoJA;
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

// 필터 모듈 DfFilterModule
public class DfFilterModule_2mod_base {

	/**
	 * Each native check in inspector overwrites this with its verdict, and pass-type codes are
	 * folded back to 1, so it holds the last verdict seen by this instance.
	 */
	int action = 1;	// 액션 - default 1
	/**
	 * Set to true when a call passes debug >= 1 and never set back to false here, so once one call
	 * enables logging, every later call on this instance logs too.
	 */
	boolean debugMod = false;	// 디버그 모드
	
	/**
	 * Prints a fixed marker line and has no other effect.
	 */
	public void leetest(){
		System.out.println("leetest <refresh DfFilterModule> print");
	}
	
	// 필터 처리
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, Object> inspector(ServletRequest request, ServletResponse response, FilterChain filterChain, String encoding, String osBit, int debug) {
		System.out.println("======= REQUEST inspector( "+ getClass().getName() +" ) =======");
		
		// 변수 선언
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		MultiReadHttpServletRequest reqWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;
		// Method code sent to the library as cMethod: 1 for GET, 2 for POST, 3 for HEAD and 0 for
		// any other method.
		byte req_method_type = 0;
		StringBuffer req_header = null;
		ArrayList<String> List_HeaderName = null;
		ArrayList<String> List_HeaderValue = null;
		
		// JA변수 선언
		RequestInfoJA reqInfo = new RequestInfoJA();	
		
		// 경로 설정
		String FilterPath = "";
		// The library path depends on the OS name and osBit; on Windows an osBit other than "64"
		// or "32" leaves FilterPath empty.
		if(System.getProperty("os.name").toLowerCase().startsWith("window") == true) { // 윈도우 && 64, 32 컴파일 구분
			if(osBit.equals("64")) {
				FilterPath = "C:\\DeepFinder\\bin\\libfilter64";
			}else if(osBit.equals("32")) {
				FilterPath = "C:\\DeepFinder\\bin\\libfilter32";
			}
		}
		else {	// linux
			FilterPath = "/usr/local/deepfinder/lib/libfilter.so";
		}
		
		// 디버그 모드 체크
		if(debug >= 1)		
		{				
			// Only switches logging on; a debug value below 1 does not clear a value set by an
			// earlier call.
			debugMod = true;
		}

		// 필터 Interface 호출
		LibFilterI libFilter = Native.loadLibrary(FilterPath, LibFilterI.class);
		
		// 필터 스레드 시작 호출
		libFilter.LIBFILTER_ThreadStart(0);
		
		// SzRealIP 120길이 
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		int property_rtn = 0;
		// The flags are zeroed before GetDefaultProperty so the library starts from known values.
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		String[] realIpList = new String[3];
		// Three 40-byte slots, where slot k covers offsets 40k to 40k+39; the library fills them
		// with text that is later matched against request header names.
		byte[] realIpBuffer = new byte[40*3];
		for(int i=0; i < 40; i++ ) {
			realIpBuffer[i] = 0;
		}
		for(int i=40; i < 40*2; i++ ) {
			realIpBuffer[i] = 0;
		}
		for(int i=40*2; i < 40*3; i++ ) {
			realIpBuffer[i] = 0;
		}
		exportProperty.setSzRealIP(realIpBuffer);
		property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
		// The slots are decoded only when the call returns 1. Each slot keeps only its positive
		// bytes as chars, so zero padding and bytes of 128 or more, which are negative in Java,
		// are dropped. For example, slot 1 holding "abc" followed by zeros gives realIpList[1] =
		// "abc", while an all-zero slot leaves its entry null.
		if(property_rtn ==1) {
			for(int i=0; i < 40; i++ ) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[0] = (realIpList[0] == null ? "" : realIpList[0]) + (char)exportProperty.szRealIP[i];
				}
			}
			for(int i=40; i < 40*2; i++ ) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[1] = (realIpList[1] == null ? "" : realIpList[1]) + (char)exportProperty.szRealIP[i];
				}
			}
			for(int i=40*2; i < 40*3; i++ ) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[2] = (realIpList[2] == null ? "" : realIpList[2]) + (char)exportProperty.szRealIP[i];
				}
			}
		}
		if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" ----JAR-FILTER LOAD COMPLETE ----");
		
		// 들어오는 request info string에 담기
        int req_urlsize = 0;
		String req_domain = "";
		String req_remote_ip = "";
		String req_method = "";
		String req_url = "";
		String req_filename = "";
		String req_content_type = "";
		String req_referer = "";
		String req_query = "";
		String req_cookie = "";
		String req_boundary = "";
		String err404Str = "";
		String err500Str = "";
		String redirectStr = "";
		String errPage = "";
		
		String req_protocol = "";
		
		// These are the values later copied into requestInfo; a missing Host header becomes "" so
		// the later length check cannot hit null.
		req_protocol = req.getProtocol();
        req_url = req.getRequestURI();
        req_urlsize = req_url.length();
        req_domain = req.getHeader("host");
        if(req_domain == null) {
        	req_domain = "";
        }
        req_remote_ip = req.getRemoteAddr();        
        // Fallback error page used by prepareSendDataToFilter; for example, context path "/app"
        // gives "/app/DfError".
        errPage = req.getContextPath() + "/DfError";						
        
        // POST => content-type(형식 체크) 및 boundary 추출
        if(req.getHeader("content-type") != null) {
        	req_content_type = req.getHeader("content-type");
        	// The boundary is the text after "boundary=" in any parameter separated by ';'. For
        	// example, "multipart/form-data; boundary=XyZ" gives "XyZ"; any quotes are kept, and
        	// if two such parameters occur the last one wins.
        	if(req_content_type.contains(";")) {
        		for(String param : req_content_type.split(";")) {
        			if(param.trim().toLowerCase().startsWith("boundary=")) {
        				req_boundary = param.trim().substring(9);
        			}
        		}
        	}
        }
    	if(req.getHeader("referer") != null)
    	    req_referer = req.getHeader("referer");
    	
        // getQueryString returns null when there is no query, which is why the URI and raw-header
        // builders below check for null.
        req_query = req.getQueryString();
        req_method = req.getMethod();        
        if(req_method.equals("GET") == true)  {
        	req_method_type = 1;
        }else if(req_method.equals("POST") == true)  {
        	req_method_type = 2;
        } else if(req_method.equals("HEAD") == true)  {
        	req_method_type = 3;
        } else {
        	req_method_type = 0;
        }
        // Stays null when there is no Cookie header, and is passed into szCookie unchanged.
        req_cookie = req.getHeader("cookie");
        
        // JA값 Set
        reqInfo.setRemote_ip(req_remote_ip);
        reqInfo.setMethod(req_method);
        reqInfo.setUrl(req_url);
        reqInfo.setContent_type(req_content_type);
        reqInfo.setReferer(req_referer);
		
        // request info 결과 디버깅 출력 && 파일 로그
    	if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" ----------- REQUEST info -----------");
			libFilter.LIBFILTER_WriteFilterLogMsg("req_url:: " + req_url);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_urlsize:: " + req_urlsize);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_domain:: " + req_domain);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_remote_ip:: " + req_remote_ip);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_content_type:: " + req_content_type);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_referer:: " + req_referer);
	    	libFilter.LIBFILTER_WriteFilterLogMsg("req_query:: " + req_query);
	    	libFilter.LIBFILTER_WriteFilterLogMsg("req_method:: " + req_method);
	    	libFilter.LIBFILTER_WriteFilterLogMsg("req_cookie:: " + req_cookie);
	    	libFilter.LIBFILTER_WriteFilterLogMsg("--------------------------------------");
        }
    	
        // Finds the extension by removing ";..." path parameters up to the next slash and taking
        // the text after the last dot. For example, "/a/b.JS;jsessionid=1" becomes "/a/b.JS", then
        // "JS", then "js". A path with no dot yields the whole path, which never equals css or js.
        String extPath = req_url.replaceAll(";[^/]*", "");	// ;경로 파라미터 제거
        String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
        if(ext.contains("?")) { ext = ext.split("\\?")[0]; }	// ?쿼리 제거
        ext = ext.toLowerCase();	// 소문자로 변환
        if(ext.equals("css") || ext.equals("js"))	// js, css 형식 경우 필터체크 제외
        {
            // Static css and js requests skip every native check and return action 9 with a null
            // requestInfo and wrapper.
            return prepareSendDataToFilter(null, 9, null, reqInfo, null, null, null, errPage, 0,null);
        }
        
        RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();

        // 입력받은 헤더정보 추가
    	req_header = new StringBuffer();  
		List_HeaderName = new ArrayList<String>();
		List_HeaderValue = new ArrayList<String>();
		String realIP = "1.1.1.1";
		String name =""; 
		String value="";
		// Headers are added to the name and value lists in the same order, so index i in one list
		// pairs with index i in the other, and each header is also appended to the raw text as
		// "name: value\n". If any realIpList entry contains the header name, ignoring case, that
		// header's value replaces the remote IP; a later matching header overwrites an earlier
		// one, and break only leaves the inner loop.
		for (Enumeration e = req.getHeaderNames(); e.hasMoreElements();) {
			// key
			name = (String)e.nextElement();			 
			// value
			value = req.getHeader(name);
			List_HeaderName.add(name);
			List_HeaderValue.add(value);
			req_header.append(name + ": ");
			req_header.append(value + "\n");	
			//리얼아이피 지정을 통해 요청의 반대측 IP를 추출
			for(int i =0; i <realIpList.length; i++) {
				if((realIpList[i]!= null)) {
					if(name!=null) {
				        if(realIpList[i].toLowerCase().contains(name.toLowerCase())  == true) {						
					        req_remote_ip = value;
					        break;
				        }
					}
				}
			}
		}
        // requestInfo 구조체 설정
		requestInfo.nUrlLineSize = req_urlsize;
		requestInfo.cMethod = req_method_type;
		
		// Each fixed buffer follows the same pattern: cut the string to capacity minus one chars,
		// write it with setString, which adds a terminating NUL, and copy the full capacity into
		// the struct's byte array.
		Memory mDomain = new Memory(128);
	      if(req_domain.length() > 127)
	    	  req_domain= req_domain.substring(0, 127);
	      mDomain.setString(0L, req_domain);
	      requestInfo.szDomain = mDomain.getByteArray(0L, 128);
		
		// The remote-IP buffer holds 21 bytes, which leaves room for 20 chars plus the terminator.
		Memory mRemoteIP = new Memory(21);
			if(req_remote_ip.length() > 20)
				req_remote_ip= req_remote_ip.substring(0, 20);
			mRemoteIP.setString(0L, req_remote_ip);
			requestInfo.szRemoteIP = mRemoteIP.getByteArray(0L, 21);
			
			Memory mMethod = new Memory(16);
			if(req_method.length() > 15)
				  req_method= req_method.substring(0, 15);
			mMethod.setString(0L, req_method);		
			requestInfo.szMethod = mMethod.getByteArray(0L, 16);
			
			
			/// szFixedURI => 요청 URI
			Memory mFixedURI = new Memory(2560);
			if(req_url.length() > 2559)
				req_url= req_url.substring(0, 2559);
			mFixedURI.setString(0L, req_url);		
			requestInfo.szFixedURI = mFixedURI.getByteArray(0L, 2560);
			
			// No real file name is resolved, so this field is sent as an empty string.
			Memory mRealFileName = new Memory(1024);
			mRealFileName.setString(0L, "");
			requestInfo.szRealFileName = mRealFileName.getByteArray(0L, 1024);	 
			
			Memory mContentType = new Memory(256);
			if(req_content_type.length() > 255)
				  req_content_type= req_content_type.substring(0, 255);
			mContentType.setString(0L, req_content_type);
			requestInfo.szContentType = mContentType.getByteArray(0L, 256);			
			
			Memory mRequestURI = new Memory(4096);
			// The full request URI is the path plus "?query" when a query exists; for example,
			// "/a" with "x=1" gives "/a?x=1". It uses the already truncated req_url, then is cut
			// again to 4095 chars.
			String mRequestURIStr = req_url + (req_query != null ? "?" + req_query : "");
			
			if(mRequestURIStr.length() > 4095)
				mRequestURIStr = mRequestURIStr.substring(0, 4095);
			mRequestURI.setString(0L, mRequestURIStr);		
			requestInfo.szRequestURI = mRequestURI.getByteArray(0L, 4096);
 
			// Cookie and query are set as Java strings rather than fixed buffers, so they can be
			// null.
			requestInfo.szCookie = req_cookie;
			
			Memory mReferer = new Memory(1024);
			if(req_referer.length() > 1023)
				  req_referer= req_referer.substring(0, 1023);
			mReferer.setString(0L, req_referer);
			requestInfo.szReferer= mReferer.getByteArray(0L, 1024);
 
     		// The three redirect buffers and the args buffer are sent empty but at full size, so
     		// the native call has room to write its results into them.
     		Memory mRedirPg01 = new Memory(256);
			mRedirPg01.setString(0L, "");
			requestInfo.szRedirPg01= mRedirPg01.getByteArray(0L, 256);
			
			Memory mRedirPg02 = new Memory(256);
			mRedirPg02.setString(0L, "");
			requestInfo.szRedirPg02 = mRedirPg02.getByteArray(0L, 256);
			
			Memory mRedirPg03 = new Memory(256);
			mRedirPg03.setString(0L, "");
			requestInfo.szRedirPg03= mRedirPg03.getByteArray(0L, 256);
			
			Memory mRedirArgs = new Memory(1024);
			mRedirArgs.setString(0L, "");
			requestInfo.szRedirArgs = mRedirArgs.getByteArray(0L, 1024);
			
	      	requestInfo.szQueryString = req_query;
	     
	      	// Rebuilds a request line followed by the headers, for example "GET /a?x=1
	      	// HTTP/1.1\nhost: h\n...". The method and URL are the truncated copies made above.
	      	requestInfo.szRawHeader = req_method + " " + req_url + (req_query != null ? "?" + req_query : "") + " " + req_protocol +"\n" + req_header.toString();
			
	      	int pointerSize = 0;
	      	// Pointer stride used to step through the StringArray; an osBit other than "64" or
	      	// "32" leaves it at 0.
	      	if(osBit.equals("64")) {
	      		pointerSize = 8;
	      	}else if(osBit.equals("32")) {
	      		pointerSize = 4;
	      	}
      		
      		// HeaderName,Value (StringArray는 끝에 null 포인터를 포함)
	      	String [] arr_HeaderName  = List_HeaderName.toArray(new String[0]);	
      		StringArray strArr_HeaderName = new StringArray(arr_HeaderName );
      		// The header count is capped at the struct array's length minus one, so one slot is
      		// always left for the null end marker. For example, 30 headers with a 21-slot array
      		// copy 20 pointers and set index 20 to null.
      		int headerNameCount = Math.min(arr_HeaderName.length, requestInfo.szHeaderName.length - 1);
      		for(int num=0; num<headerNameCount;num++) {	      			
      			requestInfo.szHeaderName[num] = strArr_HeaderName .getPointer(pointerSize*num);		    			
      		}	      	
      		requestInfo.szHeaderName[headerNameCount] = null;
	 
     		String [] arr_HeaderValue = List_HeaderValue.toArray(new String[0]);	
     		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);     
	      	// The values list is capped the same way as the names list, so the two arrays stay
	      	// aligned index for index.
	      	int headerValueCount = Math.min(arr_HeaderValue.length, requestInfo.szHeaderValue.length - 1);
	      	for(int num=0; num<headerValueCount;num++) {	      			
	      		requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize*num);		    			
	      	}
	      	requestInfo.szHeaderValue[headerValueCount] = null;
			
		// CheckPolicyOnPreProc 함수 호출 (szRedirPg 는 호출 후 채워진다)
		action = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);	// JNA call

		// szRedirPg(1~3) -> err404Str , err500Str , redirectStr 변수 지정
		String err404_buffer = "";
		int buffer_size1 = 0;
		// szRedirPg01에서 구분자로 나눠 err404Str에 string으로 저장
		for(int i=0; i< requestInfo.szRedirPg01.length; i++) {
			if(requestInfo.szRedirPg01[i] == 0 ) {
				buffer_size1=i;
				break;
			}
		}
		if (buffer_size1>0 ) {
			err404_buffer = new String(requestInfo.szRedirPg01,0,buffer_size1);	//szRedirPg01 에서 html 이름만 불러오기
			err404Str= err404_buffer;
		}else {
			err404Str = "";
		}
		
		String err500_buffer = "";
		buffer_size1 = 0;
		// szRedirPg02에서 구분자로 나눠 err500Str에 string으로 저장
		for(int i=0; i< requestInfo.szRedirPg02.length; i++) {
			if(requestInfo.szRedirPg02[i] == 0 ) {
				buffer_size1=i;
				break;
			}
		}
		if (buffer_size1>0 ) {
			err500_buffer = new String(requestInfo.szRedirPg02,0,buffer_size1);	//szRedirPg02 에서 html 이름만 불러오기
			err500Str= err500_buffer;
		}else {
			err500Str= "";
		}
		
		
		String redirectStr_buffer = "";
		buffer_size1 = 0;
		// szRedirPg03에서 구분자로 나눠 redirectStr에 string으로 저장
		for(int i=0; i< requestInfo.szRedirPg03.length; i++) {
			if(requestInfo.szRedirPg03[i] == 0 ) {
				buffer_size1=i;
				break;
			}
		}
		if (buffer_size1>0 ) {
			redirectStr_buffer = new String(requestInfo.szRedirPg03,0,buffer_size1);	//szRedirPg03 에서 html 이름만 불러오기
			redirectStr= redirectStr_buffer;
		}else {
			redirectStr = "";
		}
		// 예전 코드
		err404_buffer = new String(requestInfo.szRedirPg01,0,requestInfo.szRedirPg01.length);
		err500_buffer= new String(requestInfo.szRedirPg02,0,requestInfo.szRedirPg02.length);
		redirectStr_buffer= new String(requestInfo.szRedirPg03,0,requestInfo.szRedirPg03.length	);
			    
		// The verdict is mapped as follows: 0 (block) and 4 (redirect) both return action 4, and 3
		// returns action 3. Codes 1, 2, 5 and any unknown value are treated as pass and fall
		// through to the POST checks or the final return.
		if(debugMod) {
	    	libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: " + action);
		}
	    //실제 필터 정책	
		if(action == 0) { //차단
			//차단 (action =0)
			return prepareSendDataToFilter(null, 4, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);				
		}else if(action == 1 || action == 2 || action == 5) {   
			//default-상태
			//통과(action =1)
			//파싱불가(action =2)
			//필터모듈로딩실패(action =5)
			action = 1;				
		}else if(action == 4) {
			//리디렉션  (action=4)
			return prepareSendDataToFilter(null, 4, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);
		}else if(action == 3) {
			//우회(action=3)
			return prepareSendDataToFilter(null, 3, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);
		}else {
			//그외 예외 케이스
			action = 1;
		}

		// Only POST requests get body checks; a GET or HEAD that passed goes straight to the final
		// pass result.
		if(req_method.equals("POST") == true)	{		// Method- POST
			System.out.println("POST TEST start ===============================");
			System.out.println("POST TEST start ===============================");
			System.out.println("POST TEST start ===============================");
	   	        		   	        
   	        int reqBodysize=0;
			String reqBody = "";
    		// Null when the client sent no Content-Length; it is parsed only after a null check
    		// further down.
    		String req_content_length = req.getHeader("content-length");
    		if(debugMod) {
    			libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+req_content_type+"]");
    		}

    		PostInfo.ByReference postInfo = new PostInfo.ByReference();
    		
        	// Content types are matched as lowercase substrings in a fixed order. For example,
        	// "multipart/form-data" gives 1, "application/xml" gives 4, "application/json" gives
        	// 5, and another type containing "text" gives 6. Anything else, such as
        	// "application/x-www-form-urlencoded", takes the parameter-rebuild branch.
        	if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")) {	// 멀티파트, xml, json, text인 경우
				reqWrapper = new MultiReadHttpServletRequest(req); // body 복제
				
				try {
	    	        // The body is read through the wrapper's Reader, and
	    	        // IOUtils.toByteArray(Reader) re-encodes the characters with the platform
	    	        // default charset, so the byte count can differ from the bytes on the wire.
	    	        byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getReader());
	    	        reqBodysize = reqBodyarr.length;
	    	        
	    	        // An empty body sends a null data pointer with size 0.
	    	        if(reqBodyarr.length==0) {
	    	        	postInfo.pPostData = null;
					}else {	
						Pointer ptr = new Memory( reqBodyarr.length);
						ptr.write(0L, reqBodyarr, 0, reqBodyarr.length);
						postInfo.pPostData = ptr;
						ptr.clear(0);
					}
					// This string copy is used only for debug logging.
					reqBody = new String(reqBodyarr);
					
	    	        if(req_content_type.toLowerCase().contains("multi")) {	// multipart
	    	        	postInfo.cContentType = 1;
	    	        }else if(req_content_type.toLowerCase().contains("xml")) {	// xml
	    	        	postInfo.cContentType = 4;
	    	        }else if(req_content_type.toLowerCase().contains("json"))
	    	        {	// json
	    	        	postInfo.cContentType = 5;
	    	        } else {
	    	        	postInfo.cContentType = 6;
				    }
	    	        
	            }catch(IOException e) {
	            	// On a read failure the content-type code keeps its default and the data size
	            	// stays 0, and the checks still run.
	            	e.printStackTrace();
	            }
			}else {
				// 그 외 형식(urlencoded 등): 파라미터 맵으로 본문 재구성
				reqWrapper2 = new UrlencodedWrapper(req);
				// The body is rebuilt from the parameter map as "key=value&" for every value of
				// every key, in the map's iteration order. For example, {a:[1,2], b:[3]} gives
				// "a=1&a=2&b=3&".
				Map map = reqWrapper2.getOrgParameterMap();
				Iterator it = map.entrySet().iterator();
				StringBuffer sb = new StringBuffer();
				while(it.hasNext()) {
				  Map.Entry entry = (Map.Entry)it.next();
				  Object key = entry.getKey();
				  String[] valueArr = (String[])entry.getValue();				  
				  for(String v : valueArr) {	// 같은 이름의 값 모두
					  sb.append((String)key);	// key값
					  sb.append("=");
					  sb.append(v);	// value값
					  sb.append("&");
				  }
				}		
				
				int bodySize_system =0;
				int bodySize_utf = 0;
				try {
					bodySize_utf = reqBody.getBytes("utf-8").length;					
				}catch(UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// An encoding containing "utf" uses the text as is. On Windows the text is encoded
				// and decoded with the same given encoding. Elsewhere the ISO-8859-1 bytes are
				// reinterpreted as EUC-KR. If an encoding is unsupported, reqBody stays "".
				if(encoding.toLowerCase().contains("utf")) {
					reqBody = sb.toString();		// reqBody에 URL string값 저장				
				}else if(System.getProperty("os.name").toLowerCase().startsWith("window") == true) { // window
					try {
			        	reqBody = new String(sb.toString().getBytes(encoding),encoding); //직접 encoding
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
				}else {//리눅스
					try {
			        	reqBody = new String(sb.toString().getBytes("8859_1"),"euc-kr");
				    } catch (UnsupportedEncodingException e) {
				        e.printStackTrace();
				    }
				}				
				
				// Removes the trailing '&' so "a=1&" becomes "a=1"; an empty string is left empty.
				if(reqBody.length()>0) {
					// 맨 마지막 & 제거
					reqBody = reqBody.substring(0,reqBody.length()-1);
				}	else {
					reqBody = reqBody.substring(0,reqBody.length());
				}

	            // For example, "a=1" gives 4 bytes including the NUL, so the size is 3.
	            reqBodysize = Native.toByteArray(reqBody).length - 1;// setString 이 쓰는 인코딩의 바이트 수
				// One extra byte is allocated for the NUL terminator that setString writes after
				// the text.
				Pointer ptr = new Memory( reqBodysize+1);	// 본문 크기만큼 메모리 할당
	    		postInfo.pPostData = ptr;
	    		ptr.clear(0);
	    		ptr.setString(0L, reqBody);
	    		
				// Code 3 marks a body rebuilt from form parameters.
				postInfo.cContentType = 3;	//인코딩된 변수
			}
        	if(debugMod) {
	        	libFilter.LIBFILTER_WriteFilterLogMsg("boundary: " + req_boundary);
				libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----\n " + reqBody + "reqBody END ------\n");
        	}
        	// null  or 0
			postInfo.nStartSec = 0;
			postInfo.nStartUSec = 0;
			postInfo.nPostAttackCheck = 0;
			postInfo.nCurRecvLen = 0;
			postInfo.nContentSize = 0;
			// A Content-Length that is not numeric makes parseInt throw NumberFormatException,
			// which is not caught here and ends inspector.
			if(req_content_length != null)	postInfo.nContentSize = Integer.parseInt(req_content_length);
			
			// boundary 정보 (멀티파트 경우)
	        Memory mBoundary = new Memory(256);
	        // Non-multipart requests send an empty boundary of size 0; the size is the boundary's
	        // char count.
	        mBoundary.setString(0L, req_boundary);
	        postInfo.szBoundary = mBoundary.getByteArray(0L, 256);
	        postInfo.nBoundarySize = req_boundary.length();	// boundary size set
	        postInfo.nPostDataSize = reqBodysize;	// Post Size

	        postInfo.FormData = new PostFormData();
	        
	        // 필터 모듈
	        // CheckPolicyOnPrePost 함수 호출
	        action = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
	        // The PrePost verdict is mapped exactly like the pre-processing verdict. The wrapper
	        // passed on is whichever one was created, and the other stays null.
	        if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPrePost Result: " + action);
	        // 실제 필터정책	
	        if(action == 0) { //차단
			//차단 (action =0)
			return prepareSendDataToFilter(reqWrapper==null? reqWrapper2:reqWrapper, 4, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);			
		}else if(action == 1|| action == 2 || action == 5) {  
			//default-상태
			//통과(action =1)
			//파싱불가(action =2)
			//필터모듈로딩실패(action =5)
			action = 1;				
		}else if(action == 4) {
			//리디렉션  (action=4)
			return prepareSendDataToFilter(reqWrapper==null? reqWrapper2:reqWrapper, 4, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);
		}else if(action == 3) {
			//우회(action=3)
			return prepareSendDataToFilter(reqWrapper==null? reqWrapper2:reqWrapper, 3, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);
		}else {
			//그외 예외 케이스
			action = 1;
		}	
    			
			// CheckPolicyOnPostData 함수 호출
	        action = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
	        // The PostData verdict uses the same mapping again; only a pass-type code reaches the
	        // final return.
	        if(debugMod) {
	        	libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: " + action);
	        }

	        // 실제 필터정책	
	        if(action == 0) { //차단
			//차단 (action =0)
			return prepareSendDataToFilter(reqWrapper==null? reqWrapper2:reqWrapper, 4, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);			
		}else if(action == 1|| action == 2 || action == 5) {  
			//default-상태
			//통과(action =1)
			//파싱불가(action =2)
			//필터모듈로딩실패(action =5)
			action = 1;				
		}else if(action == 4) {
			//리디렉션  (action=4)
			return prepareSendDataToFilter(reqWrapper==null? reqWrapper2:reqWrapper, 4, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);
		}else if(action == 3) {
			//우회(action=3)
			return prepareSendDataToFilter(reqWrapper==null? reqWrapper2:reqWrapper, 3, requestInfo, reqInfo, err404Str, err500Str, redirectStr, errPage, 0,null);
		}else {
			//그외 예외 케이스
			action = 1;
		}

		} // method == POST      


		// Pass result; the wrapper is null for non-POST requests, and the null error strings
		// become errPage in the map.
		return prepareSendDataToFilter(reqWrapper==null? reqWrapper2:reqWrapper, 1, requestInfo, reqInfo, null, null, null, errPage, 0,null);		// 정책 통과 후
		
	} // inspector
	  
	// 응답 전달 inspectorRes()
	public Map<String, Object> inspectorRes(Object wrapperObj, RequestInfoStruct.ByReference requestInfo, RequestInfoJA reqInfo, ServletRequest request, ServletResponse response, ServletResponse responseWrapper, FilterChain filterChain, String encoding, String osBit, int debug) {
		
		System.out.println("======= RESPONSE inspector( "+ getClass().getName() +" ) =======");
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		
		// Stays 1 unless the raw-data check below runs.
		int resAction = 1;
		
		String FilterPath = "";		
		// Must pick the same library path as inspector for the same osBit and OS.
		if(System.getProperty("os.name").toLowerCase().startsWith("window") == true) {		// win
			if(osBit.equals("64")) {
				FilterPath = "C:\\DeepFinder\\bin\\libfilter64";
			}else if(osBit.equals("32")) {
				FilterPath = "C:\\DeepFinder\\bin\\libfilter32";
			}		
		}else {//linux
			FilterPath = "/usr/local/deepfinder/lib/libfilter.so";
		}

		// 디버그 모드 체크
		if(debug >= 1)		
		{				
			debugMod = true;
		}
		
		// 필터 모듈
		LibFilterI libFilter = Native.loadLibrary(FilterPath, LibFilterI.class);
		libFilter.LIBFILTER_ThreadStart(0);	// 필터 스레드 시작 호출
		if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" ----JAR-inspectorRes LOAD COMPLETE ----");
		
		MultiReadHttpServletRequest reqWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;
		
		// Any other wrapper value, including the null from non-POST requests, prints "null" and
		// leaves both wrappers null.
		if(wrapperObj instanceof MultiReadHttpServletRequest) {
			reqWrapper = (MultiReadHttpServletRequest)wrapperObj;
		}else if(wrapperObj instanceof UrlencodedWrapper) {
			reqWrapper2 = (UrlencodedWrapper)wrapperObj;
		}else {
			System.out.println("null");
		}
		
		// Same extension rule as in inspector, applied to the URL saved in reqInfo.
		String extPath = reqInfo.getUrl().replaceAll(";[^/]*", "");	// ;경로 파라미터 제거
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
        if(ext.contains("?")) { ext = ext.split("\\?")[0]; }	// ?쿼리 제거
        ext = ext.toLowerCase();	// 소문자로 변환

        try {

			// POST bodies were already consumed, so the chain gets the wrapper that can replay
			// them, chosen by the same content-type substrings as in inspector; the two remaining
			// branches both use the parameter wrapper. For non-POST requests, css and js get the
			// bare response and others get responseWrapper, and both are skipped if the response
			// is already committed.
			if(reqInfo.getMethod().equals("POST") == true) {		
				if(reqInfo.getContent_type().toLowerCase().contains("multi") || reqInfo.getContent_type().toLowerCase().contains("xml") || reqInfo.getContent_type().toLowerCase().contains("json") || reqInfo.getContent_type().toLowerCase().contains("text")) {
					filterChain.doFilter(reqWrapper, responseWrapper);
					
				}else if(reqInfo.getContent_type().toLowerCase().contains("encode")) {// 인코딩 아이템
					filterChain.doFilter(reqWrapper2,responseWrapper);
					
				}else {
					filterChain.doFilter(reqWrapper2,responseWrapper);					
				}	
			}else {
				if ((ext.equals("css") || ext.equals("js"))) {
					if (!res.isCommitted()) {
						filterChain.doFilter(req, res);
					}
				} else if(!res.isCommitted())  {
					filterChain.doFilter(req, responseWrapper);
				}
			}

			// The status is always reported as 200. The body is taken from
			// responseWrapper.toString(), and both size fields hold its byte length in the
			// platform default charset.
			requestInfo.nHttpStatus = HttpServletResponse.SC_OK;
			requestInfo.szResponseBody = responseWrapper.toString();
			requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
			requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
			if(debugMod){
				libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::" + responseWrapper.getContentType());
			}
			// A response with no content type sends an empty buffer.
			if(responseWrapper.getContentType() != null) {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0L, responseWrapper.getContentType());
				requestInfo.szContentType = mContentType2.getByteArray(0L, 256);
			}else {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0L, "");
				requestInfo.szContentType = mContentType2.getByteArray(0L, 256);
			}
			
			// CheckPolicyOnSendResponse 함수 호출			
			int resAction1 = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
			System.out.println("requestInfo.szResponseBody::  "+requestInfo.szResponseBody);
			System.out.println("resAction1 >>>>>>>> "+resAction1);
			
			// 응답헤더 담기
			String[] arrExName= new String[5];
			// The library returns up to 5 extra header names in 20-byte slots. Every non-zero byte
			// is kept, because casting a negative byte to char gives a value above 0xFF7F. For
			// example, a slot holding "abc" followed by zeros gives "abc".
			for(int i=0; i<5; i++) {
				StringBuffer sb = new StringBuffer();
				for(int j=0; j<20; j++) {
					if((char)requestInfo.szExHeadName[i*20+j]>0)
						sb.append(((char)requestInfo.szExHeadName[i*20+j]) );	
				}
				arrExName[i]=sb.toString();
			}	
			
			String[] arrExVal= new String[5];
			// Header values are stored the same way, as 5 slots of 100 bytes each.
			for(int i=0; i<5; i++) {
				StringBuffer sb = new StringBuffer();
				for(int j=0; j<100; j++) {
					if((char)requestInfo.szExHeadValue[i*100+j]>0)
						sb.append(((char)requestInfo.szExHeadValue[i*100+j]) );
				}
				arrExVal[i]=sb.toString();
			}	
			
			for(int i=0; i<5; i++) {
				// Slots with empty names are skipped, and the headers are set on the original
				// response, not on the wrapper.
				if(arrExName[i].equals("") ==true || arrExName[i]== null ) continue;
				res.setHeader(arrExName[i], arrExVal[i]);	// 응답
			}
	  
			// CheckPolicyOnSendResponse 응답 데이터 체크
			if(requestInfo.nCheckResponseChunkData > 0) {
				resAction = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);	// 응답패킷 전송 확인 
			}

			if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg("RES Contents-size :: "+ requestInfo.nContentSize +" _S :: "+responseWrapper.toString().length());
			if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg("RES Body-size     :: "+ requestInfo.nResponseBodySize +"_S :: "+responseWrapper.toString().length());

			
        }catch(Exception e) {
        	e.printStackTrace();	// Print the error message
        	// Any failure, including one from the filter chain, is rethrown, so no result map is
        	// returned.
        	throw new RuntimeException(e);
        }
        
		// Return Response Status
		return prepareSendDataToFilter(null, resAction, requestInfo, reqInfo, null, null, null, null,2,requestInfo.szResponseBody); // Response Status 전달
	}
		
	// 리턴값 정렬( 응답 상태값 => inspectorRes에서 세팅합니다. )
	public Map<String, Object> prepareSendDataToFilter(Object wrapperObj, int action, RequestInfoStruct.ByReference requestInfo, RequestInfoJA reqInfo, String err404Str, String err500Str, String redirectStr, String errPage, int flag, String fixedResponse) {	// action 1:통과, 3:우회, 4:차단/리다이렉트, 9:js,css
		
		// Packs the verdict and the objects inspectorRes needs into one map. Null error strings
		// fall back to errPage and a null redirect becomes "". For example, the css/js call gets
		// errPage for both error keys, while the response call passes null errPage, so its error
		// keys stay null.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("action", action);
		resultMap.put("requestInfo", requestInfo);
		resultMap.put("wrapperObj", wrapperObj);
		resultMap.put("reqInfo", reqInfo);
		if(err404Str == null)  err404Str = errPage;
		if(err500Str == null)  err500Str = errPage;
		if(redirectStr == null)  redirectStr = "";
		resultMap.put("err404Str", err404Str);
		resultMap.put("err500Str", err500Str);
		resultMap.put("redirectStr", redirectStr);
		resultMap.put("flag", flag);	// request:0, response:2
		resultMap.put("fixedResponse", fixedResponse);
		
		return resultMap;
	}
}

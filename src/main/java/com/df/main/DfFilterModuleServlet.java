/*
 * Runs each servlet request through a native detection library loaded with JNA and turns its
 * verdicts into a result map for the calling filter. inspector loads the library, reads the
 * configured real-IP header names, packs request fields into fixed-size native buffers and calls
 * the pre-processing check. POST bodies, and GET queries sent with a JSON content type, then pass
 * through the pre-post and post-data checks. When every check lets the request continue, the
 * filter chain runs against a copying response wrapper, and the captured body goes to the response
 * check, which can also supply extra response headers. Each exit goes through
 * prepareSendDataToFilter, which fills the action, error page and redirect entries and a flag
 * telling whether a response body is included.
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

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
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

/**
 * 이 파일은 디텍팅 이벤트 결과를 디텍팅 응답 상태,에러 페이지, Post데이터 ,리스폰스 데이터 등을 생성하여 최종 결과를 응답하는 역활을 한다.
 */
public class DfFilterModuleServlet {

	/**
	 * Every new instance runs servletLoader once.
	 */
	public DfFilterModuleServlet()	{
		servletLoader();
	}

	/**
	 * Last verdict from the native checks. Being an instance field, it keeps its value between
	 * inspector calls on the same object.
	 */
	int action = 1;
	/**
	 * Set to true in inspector when debug is 1 or more and never reset to false, so one debug call
	 * keeps logging on for later calls on this instance.
	 */
	boolean debugMod = false;

	/**
	 * Prints the given text to standard output; the request argument is not used.
	 */
	public void leetest(String java_str,ServletRequest req){

		System.out.println("leetest <refresh DfFilterModule> print !! + (" + java_str + ")");
	}

	/**
	 * Native verdicts are mapped the same way after every check: 0 and 4 end the call with action
	 * 4, 3 ends it with action 3, and 1, 2, 5 or any other value continue as 1. Requests whose
	 * extension is css, js or do skip every check and get action 9 with flag 1. A finished
	 * response check yields flag 2 with the captured response body.
	 */
	@SuppressWarnings("unused")
	public Map<String, Object> inspector(
			ServletRequest req, ServletResponse res,FilterChain chain, String charsetString, String osBit, int debug
	) {
		HttpServletRequest ORG_req = (HttpServletRequest) req;
		HttpServletResponse ORG_res = (HttpServletResponse) res;
		Map<String, Object> resultMap= new HashMap<String,Object>();

		String modulePath= "";

		// On Windows the 64- or 32-bit library is picked from osBit, and any other osBit leaves
		// modulePath empty. Every other system uses the shared object path.
		if ( System.getProperty("os.name").toLowerCase().startsWith("window")){
			if(osBit.equals("64")){
				modulePath = "C:\\DeepFinder\\bin\\libfilter64";
			}
			else if(osBit.equals("32")){
				modulePath = "C:\\DeepFinder\\bin\\libfilter32";
			}
		}
		else {
			modulePath = "/usr/local/deepfinder/lib/libfilter.so";
		}

		//디버그 모드 상태인 경우
		if(debug>=1)
			debugMod = true;



		// 디텍터 모듈 로드 및 스레드 시작
		LibFilterI libFilter = Native.loadLibrary(modulePath, LibFilterI.class);
		libFilter.LIBFILTER_ThreadStart(0);
		if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("======= REQUEST inspector( " + this.getClass().getName() + " ) =======");
		if(debugMod) System.out.println("======= REQUEST inspector( " + this.getClass().getName() + " ) =======");


		//디텍터로 부터 디폴트 프로퍼티 정보 획득
		//관리콘솔 -> 설정 -> 동작설정 -> X-Forwarded-By 설정값을 가져 오기 위해 실행한다.
		//디폴트 프로퍼티 정보 1개만 조회되는 구조체 생성
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		// Flags are cleared before the native call fills the struct.
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);


		// Holds up to three real-IP header names. Entries stay null when the property call does
		// not return 1, and the null checks in the header loop then skip them.
		String realIpList[] = new String[3];

		//바이트배열에 빈값을 넣는다.
		//바이트배열 사이즈 120 = 실IP 헤더명 40바이트씩 3개
		byte[] realIpBuffer = new byte[120];
		// A new byte array already holds zeros, so these loops only restate that each 40-byte slot
		// starts empty. A name ends at the first zero in its slot.
		for(int ii=0; ii<40; ii++)
			realIpBuffer[ii] = '\0';
		for(int ii=40; ii<80; ii++)
			realIpBuffer[ii] = '\0';
		for(int ii=80; ii<120; ii++)
			realIpBuffer[ii] = '\0';
		exportProperty.setSzRealIP(realIpBuffer);
		//디텍터로 부터 디폴트 프로퍼티 정보 획득
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
		//반환값이 1인경우 실IP 헤더명을 파싱한다.
		if(property_rtn==1) {
			//40개 범위에서 루핑후 값을 담는다.
			for(int ii=0; ii<40; ii++) {
				// Only bytes 1 to 127 are kept, so zero padding and any byte with the high bit set
				// are dropped. realIpList[0] starts as null, so the first += yields text that
				// begins with "null"; for example X-Real-IP becomes "nullX-Real-IP". The lookup
				// loop further down removes that prefix.
				if(exportProperty.szRealIP[ii]>0){
					realIpList[0] += (char)exportProperty.szRealIP[ii];
				}
			}
			for(int ii=40; ii<80; ii++) {
				if(exportProperty.szRealIP[ii]>0)
					realIpList[1] += (char)exportProperty.szRealIP[ii];
			}
			for(int ii=80; ii<120; ii++) {
				if(exportProperty.szRealIP[ii]>0)
					realIpList[2] += (char)exportProperty.szRealIP[ii];
			}
		}
		if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("LOAD COMPLETE ( " + modulePath+" )");

		// -------------------------------------- REQUEST RAW DATE Parsing ------------------------------------------//
		int req_urlsize= 0;
		byte req_method_type = 0;				//request method type
		String req_domain="";				  	//req domain
		String req_remote_ip_org="";			//remote_IP
		String req_remote_ip="";				//remote_IP
		String req_method="";                 	//request_method
		String req_full_url="";               	//request url
		String req_url="";              		//request url
		String req_filename=""; 				//요청된 파일이름(이미지등)
		String req_content_type=""; 			//content type
		String req_referer=""; 					//이전 방문 페이지 url
		String req_query="";          			//request parm
		String req_cookie=""; 					//쿠키정보
		String req_boundary=""; 				//멀티파트 타입의 구문 구분자
		String errPage="";						//기본 에러페이지 경로
		String req_protocol=""; 				//REQUEST_PROTOCOL

		// 기본 리퀘스트 정보 생성
		req_protocol = ORG_req.getProtocol();
		// Only the path part is taken here; the query string is added separately when the native
		// URI fields are built.
		req_url = ORG_req.getRequestURI();
		req_urlsize = req_url.length();
		// A missing Host header becomes empty text, so the length check and setString below never
		// see null.
		req_domain = ORG_req.getHeader("host");
		if(req_domain == null)
			req_domain = "";
		req_remote_ip_org=ORG_req.getRemoteAddr();
		// Starts as the socket address and is replaced below when a configured real-IP header is
		// present. req_remote_ip_org keeps the socket address as the fallback.
		req_remote_ip=ORG_req.getRemoteAddr();
		// Used by prepareSendDataToFilter whenever an error page string is null.
		errPage=ORG_req.getContextPath() + "/DfError";

		// Path parameters after ";" are removed before the extension is taken. For example,
		// "/app/main.css;jsessionid=AB" becomes "/app/main.css", which gives "css". A path with no
		// dot yields the whole path, because lastIndexOf returns -1 and the substring starts at 0.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".")+1, extPath.length());
		if(ext.contains("?"))
			ext = ext.split("\\?")[0];
		ext = ext.toLowerCase();
		//경로에 css,js,do가 있으면 요청 스트림 정보를 파라미터로 넘기고 디텍션을 우회한다.
		if( !ext.equals("css") && !ext.equals("js") && !ext.equals("do")) {
			// Takes the text after "boundary=" from any ;-separated part. For example,
			// "multipart/form-data; boundary=XyZ" gives "XyZ". If several parts match, the last
			// one wins.
			if(ORG_req.getHeader("content-type")!=null) {
				req_content_type = ORG_req.getHeader("content-type");
				if(req_content_type.contains(";"))
					for(String param : req_content_type.split(";"))
						if(param.trim().toLowerCase().startsWith("boundary="))
							req_boundary = param.trim().substring(9);
			}
			if(ORG_req.getHeader("referer")!=null)
				req_referer =ORG_req.getHeader("referer");
			// Null when the request has no query. The URI and raw-header builders below test for
			// null before appending "?".
			req_query = ORG_req.getQueryString();
			req_method = ORG_req.getMethod();			// 요청 HTTP Method

			// Method codes stored in cMethod are GET 1, POST 2, HEAD 3, and 0 for anything else.
			if(req_method.equals("GET"))
				req_method_type=1;
			else if(req_method.equals("POST"))
				req_method_type=2;
			else if(req_method.equals("HEAD"))
				req_method_type=3;
			else
				req_method_type=0;

			// Null when no Cookie header is sent. It is passed on unchanged as a Java string in
			// szCookie.
			req_cookie = ORG_req.getHeader("cookie");

			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg(" ----------- REQUEST info -----------");

			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_url:: " +  req_url);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_urlsize:: " + req_urlsize);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_domain:: " + req_domain);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_remote_ip:: " + req_remote_ip);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_content_type:: " + req_content_type);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_referer:: " + req_referer);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_query:: " + req_query);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_method:: " + req_method);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("req_cookie:: " + req_cookie);
			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("--------------------------------------");

			RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
			StringBuffer req_header = new StringBuffer();
			ArrayList<String> List_HeaderName = new ArrayList<String>();
			ArrayList<String> List_HeaderValue = new ArrayList<String>();

			String realIP = "1.1.1.1";

			//실제 전달받은 헤더명들을 담음..
			Enumeration hNames = ORG_req.getHeaderNames();
			//담는데 사용할 HashMap선언
			Map<String, String> realIpListMap = new HashMap<String, String>();

			// Collects every header name and value in matching order for the native pointer
			// arrays. It also builds a raw block of "name: value" lines, one header per line.
			while(hNames.hasMoreElements()){
				String name = (String)hNames.nextElement();
				String value = ORG_req.getHeader(name);
				List_HeaderName.add(name);
				List_HeaderValue.add(value);
				req_header.append(name+": ");
				req_header.append(value+"\n");
				for(int jj=0; jj<realIpList.length; jj++) {
					//config에서 넘어온 실IP 헤더명에 담긴 헤더와 이름이 같은경우 HashMap에 값을 담는다.
					if(realIpList[jj]!=null && name!=null) {
						if(realIpList[jj].toLowerCase().contains(name.toLowerCase())) {
							//헤더명과 <',> 패턴으로 넘어온 헤더의 value 첫번째 것을 실IP로 담는다.
							if(value.contains(","))
								req_remote_ip = value.split(",")[0];
							else
								req_remote_ip = value;

							// Stored under the lowercase header name so the next loop can choose
							// among matches by configured order.
							realIpListMap.put(name.toLowerCase(), req_remote_ip);
						}
					}
				}
			}

			//loop문을 돌며 value찾는다.
			for(int qq=0; qq<realIpList.length; qq++) {
				if(realIpList[qq]!=null) {
					String tmpKey = realIpList[qq].replace("null", "");
					String tmpValue = realIpListMap.get(tmpKey);

					if(tmpValue!=null && !tmpValue.equals("")) {
						req_remote_ip = tmpValue;
						break;
					}
				}
			}

			// Falls back to the socket address when a matched header value was empty.
			if(req_remote_ip==null || req_remote_ip.equals("")) {
				req_remote_ip = req_remote_ip_org;
			}

			//디텍터 전달할 구조체에 담기...
			requestInfo.nUrlLineSize = req_urlsize;												//1
			requestInfo.cMethod = req_method_type;										//2

			// Each text field is cut to one less than its buffer size before setString, so the
			// text and its terminator fit. For example, a 200-character Host keeps 127 characters
			// in the 128-byte field.
			Memory mDomain = new Memory(128);
			if(req_domain.length() > 127) req_domain = req_domain.substring(0, 127);
			mDomain.setString(0,req_domain);
			requestInfo.szDomain = mDomain.getByteArray(0, 128);								//3

			Memory mRemoteIP = new Memory(21);
			if(req_remote_ip.length() > 20 ) req_remote_ip = req_remote_ip.substring(0, 20);
			mRemoteIP.setString(0,req_remote_ip);
			requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);								//4

			Memory mMethod = new Memory(16);
			if(req_method.length() > 15 ) req_method = req_method.substring(0, 15);
			mMethod.setString(0,req_method);
			requestInfo.szMethod = mMethod.getByteArray(0, 16);									//5

			Memory mFixedURI = new Memory(2560);
			if(req_url.length() > 2559) req_url = req_url.substring(0, 2559);
			mFixedURI.setString(0,req_url);
			requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);							//6

			// The file name, the three redirect pages and the redirect arguments go in empty. The
			// pre-processing check can fill the redirect page buffers, which are read back after
			// the call.
			Memory mRealFileName = new Memory(1024);
			mRealFileName.setString(0,"");
			requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);					//7

			Memory mContentType = new Memory(256);
			if(req_content_type.length() > 255) req_content_type = req_content_type.substring(0, 255);
			mContentType.setString(0,req_content_type);
			requestInfo.szContentType = mContentType.getByteArray(0, 256);						//8

			Memory mRequestURI = new Memory(4096);
			// Path plus "?query" when a query exists, capped at 4095 characters.
			String mRequestURIStr = req_url + (req_query != null ? "?" + req_query : "");
			if(mRequestURIStr.length() > 4095) mRequestURIStr = mRequestURIStr.substring(0, 4095);
			mRequestURI.setString(0,mRequestURIStr);
			requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);						//9

			requestInfo.szCookie = req_cookie;													//10

			Memory mReferer = new Memory(1024);
			if(req_referer.length() > 1023) req_referer = req_referer.substring(0, 1023);
			mReferer.setString(0,req_referer);
			requestInfo.szReferer = mReferer.getByteArray(0, 1024);								//11

			Memory mRedirPg01 = new Memory(256);
			mRedirPg01.setString(0,"");
			requestInfo.szRedirPg01 = mRedirPg01.getByteArray(0, 256);							//12

			Memory mRedirPg02 = new Memory(256);
			mRedirPg02.setString(0,"");
			requestInfo.szRedirPg02 = mRedirPg02.getByteArray(0, 256);							//13

			Memory mRedirPg03 = new Memory(256);
			mRedirPg03.setString(0, "");
			requestInfo.szRedirPg03 = mRedirPg03.getByteArray(0, 256);							//14

			Memory mRedirArgs = new Memory(1024);
			mRedirArgs.setString(0, "");
			requestInfo.szRedirArgs = mRedirArgs.getByteArray(0, 1024);							//15

			requestInfo.szQueryString = req_query;												//16

			// Rebuilds a request line such as "GET /a?x=1 HTTP/1.1", followed by the collected
			// header lines. The method and path are the possibly truncated values from above.
			requestInfo.szRawHeader = req_method+" "+req_url+(req_query != null ? "?"+req_query : "")+" "+req_protocol+"\n"+req_header.toString();			//17

			// request header, values cast
			int pointerSize=0;

			// Byte width of one native pointer, chosen from osBit. It is used to step through the
			// StringArray blocks.
			if(osBit.equals("64")){
				pointerSize=8;
			}else if(osBit.equals("32")){
				pointerSize=4;
			}

			String [] arr_HeaderName = List_HeaderName.toArray(new String[0]);			//19
			StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
			// At most length minus 1 entries are filled, so the slot after the last one can hold
			// null as the end marker. For example, 30 headers and a 20-slot array pass only 19.
			int headerNameCount = Math.min(arr_HeaderName.length, requestInfo.szHeaderName.length - 1);
			for(int num=0; num < headerNameCount; num++){
				// Reads the num-th native pointer out of the StringArray block, which is why the
				// offset is pointerSize times num.
				requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize*num);
			}
			requestInfo.szHeaderName[headerNameCount] = null;
			String [] arr_HeaderValue = List_HeaderValue.toArray(new String[0]);			//21
			StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
			int headerValueCount = Math.min(arr_HeaderValue.length, requestInfo.szHeaderValue.length - 1);
			for(int num=0; num < headerValueCount; num++){
				requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize*num);
			}
			requestInfo.szHeaderValue[headerValueCount] = null;

			// First native check, made on the request line and headers alone.
			action = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);

			String err404Str = "";
			int redirectLength = 0;
			// Each redirect buffer is read up to its first zero byte. For example, "/err404.jsp"
			// followed by zero gives length 11. A buffer that starts with zero, or has no zero at
			// all, leaves length 0 and an empty string.
			for(int i=0; i<requestInfo.szRedirPg01.length; i++) {
				if(requestInfo.szRedirPg01[i] == '\0') {
					redirectLength = i;
					break;
				}
			}
			if(redirectLength > 0)
				err404Str = new String(requestInfo.szRedirPg01,0, redirectLength);
			else
				err404Str = "";
			String err500Str = "";
			redirectLength = 0;
			for(int i=0; i<requestInfo.szRedirPg02.length; i++) {
				if(requestInfo.szRedirPg02[i] == '\0') {
					redirectLength = i;
					break;
				}
			}

			if(redirectLength > 0)
				err500Str = new String(requestInfo.szRedirPg02,0, redirectLength);
			else
				err500Str = "";

			// The third buffer holds the redirect target, passed on as redirectStr.
			String redirectStr = "";
			redirectLength = 0;
			for(int i=0; i<requestInfo.szRedirPg03.length; i++) {
				if(requestInfo.szRedirPg03[i] == '\0') {
					redirectLength = i;
					break;
				}
			}
			if(redirectLength > 0)
				redirectStr = new String(requestInfo.szRedirPg03,0, redirectLength);
			else
				redirectStr = "";

			if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: " + action);


			// pre-proc 후 Allow 는 필수. 메소드, 헤더 등에 조치된 경우 종료
			if(action == 0) {
				// Verdicts 0 and 4 both end the request as action 4, with flag 1 and no body.
				return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
			}else if(action==1 || action==2 || action==5){
				//error page일 경우x 계속진행
				action = 1;
			}else if(action == 4) {
				return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
			}else if (action == 3) {
				// Verdict 3 is passed through as action 3.
				return prepareSendDataToFilter(3,err404Str, err500Str, redirectStr, errPage, 1, null);
			}else {
				action=1;
			}
			// Each POST sets only one of these, depending on content type. The same object is
			// later handed to chain.doFilter, so the body read here and the body read downstream
			// go through one wrapper.
			MultiReadHttpServletRequest reqWrapper = null;
			UrlencodedWrapper reqWrapper2 = null;

			if(req_method.equals("POST")){
				int reqBodysize = 0;
				String reqBody = "";
				String req_content_length = ORG_req.getHeader("content-length");
				if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: " + req_content_type + "]");
				PostInfo.ByReference postInfo = new PostInfo.ByReference();

				// multipart, xml, json, text 타입
				if( req_content_type.toLowerCase().contains("multi") ||
					req_content_type.toLowerCase().contains("xml") ||
					req_content_type.toLowerCase().contains("json") ||
					req_content_type.toLowerCase().contains("text") )
				{
					// Multipart, XML, JSON and text bodies are read as raw bytes through this
					// wrapper, which is later passed to the chain in place of the original
					// request.
					reqWrapper = new MultiReadHttpServletRequest(ORG_req);
					try {
						byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getReader());
						reqBodysize = reqBodyarr.length;
						// An empty body is sent as a null pointer with size 0.
						if(reqBodyarr.length == 0) {
							postInfo.pPostData = null;
						}else {
							Pointer ptr = new Memory(reqBodyarr.length);
							ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
							postInfo.pPostData = ptr;
							ptr.clear(0);

						}

						// Decoded with the platform default charset; this string only feeds the
						// debug log below.
						reqBody = new String(reqBodyarr);
						// Order matters: a type containing both "multi" and "xml" gets 1. The
						// codes are 1 multipart, 4 xml, 5 json and 6 any other text type.
						if(req_content_type.toLowerCase().contains("multi")) {
							postInfo.cContentType=1;
						}
						else if(req_content_type.toLowerCase().contains("xml")){
							postInfo.cContentType=4;
						}
						else if(req_content_type.toLowerCase().contains("json")) {
							postInfo.cContentType=5;
						}
						else {
							postInfo.cContentType=6;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// 그 외 (urlencoded) 타입
				else {



					// Every other POST body is rebuilt from the parameter map instead of the raw
					// stream.
					reqWrapper2 = new UrlencodedWrapper(ORG_req);

					// Each value becomes "key=value&". For example, a=[1,2] and b=[x] give
					// "a=1&a=2&b=x&". The trailing "&" is removed further down.
					Map<String, String[]> map = reqWrapper2.getOrgParameterMap();
					Iterator<Map.Entry<String, String[]>> it = map.entrySet().iterator();
					StringBuffer sb= new StringBuffer();
					while(it.hasNext()){
						Map.Entry<String, String[]> entry = it.next();
						Object key = entry.getKey();
						String [] value = entry.getValue();
						for(String v : value) {
							sb.append((String)key);
							sb.append("=");
							sb.append(v);
							sb.append("&");
						}
					}
					int bodySize_system = 0;
					int bodySize_utf = 0;

					try {
						bodySize_utf = reqBody.getBytes("utf-8").length;
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					// UTF charsets use the joined text as it is. Otherwise, Windows re-encodes it
					// with charsetString, and other systems reread its ISO-8859-1 bytes as EUC-KR.
					if(charsetString.toLowerCase().contains("utf")) {
						reqBody = sb.toString();
					}
					else {
						if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
							try {
								reqBody = new String(sb.toString().getBytes(charsetString),charsetString);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						else {
							try {
								reqBody = new String(sb.toString().getBytes("8859_1"),"euc-kr");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}


					// Drops the final "&". Empty text stays empty.
					if(reqBody.length()>0)
						reqBody = reqBody.substring(0, reqBody.length()-1);
					else
						reqBody = reqBody.substring(0, reqBody.length());

					// setString 이 쓰는 인코딩의 바이트 수로 계산
					reqBodysize = Native.toByteArray(reqBody).length - 1;
					// Native.toByteArray adds a terminating zero, so the size above subtracts 1 to
					// give the body's byte count, and this buffer adds it back for setString.
					Pointer ptr = new Memory(reqBodysize+1);
					postInfo.pPostData = ptr;
					ptr.clear(0);

					ptr.setString(0, reqBody);
					// Code 3 marks a URL-encoded body.
					postInfo.cContentType = 3; //uriencoded

				}


				if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("boundary: " + req_boundary);
				if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----\n "+reqBody+"reqBody END ------\n");

				// Timing and receive counters start at 0. The declared Content-Length goes into
				// nContentSize, and a non-numeric value makes parseInt throw NumberFormatException
				// out of inspector.
				postInfo.nStartSec = 0;
				postInfo.nStartUSec = 0;
				postInfo.nPostAttackCheck = 0;
				postInfo.nCurRecvLen = 0;
				postInfo.nContentSize = 0;
				if(req_content_length!=null) {
					postInfo.nContentSize = Integer.parseInt(req_content_length);
				}

				// The boundary is copied into a 256-byte buffer. nBoundarySize is its character
				// count.
				Memory mBoundary = new Memory(256);
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);
				// PostInfo::nBoundarySize
				postInfo.nBoundarySize = req_boundary.length();
				// PostInfo::nPostDataSize
				postInfo.nPostDataSize = reqBodysize;

				//LIBFILTER_CheckPolicyOnPrePost 디텍터 연동 전처리 작업
				postInfo.FormData = new PostFormData();

				// The pre-post check runs first and the post-data check second. Each is followed
				// by the same verdict mapping as the pre-processing step.
				action = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

				if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPrePost Result: " + action);

				if(action == 0) {
					return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
				}else if(action==1 || action==2 || action==5){
					//정상전달인경우 계속 진행
					action = 1;
				}else if(action == 4) {
					return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
				}else if (action == 3) {
					return prepareSendDataToFilter(3,err404Str, err500Str, redirectStr, errPage, 1, null);
				}else {
					action=1;
				}


				// Runs only when the pre-post verdict let the request continue.
				action = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

				if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: " + action);

				if(action == 0) {
					return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
				}else if(action==1 || action==2 || action == 5){
					//error page일 경우, 여기서 error page로 빠지지 않고 넘어간다.
					action = 1;
				}else if(action == 4) {
					return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
				}else if (action == 3) {
					return prepareSendDataToFilter(3,err404Str, err500Str, redirectStr, errPage, 1, null);
				}else {
					action=1;
				}

			}


			else if(req_method.equals("GET")){
				// A GET with a JSON content type has its decoded query string checked as if it
				// were a posted body.
				if( req_content_type.toLowerCase().contains("json")  ){
					int reqBodysize = 0;
					String reqBody = "";
					String req_content_length = ORG_req.getHeader("content-length");
					if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: " + req_content_type + "]");
					PostInfo.ByReference postInfo = new PostInfo.ByReference();



					{
						reqWrapper = new MultiReadHttpServletRequest(ORG_req);
						String deStr = reqWrapper.getQueryString();
						if(deStr != null) {
							try {
								// Decoded with charsetString. An unsupported charset is printed
								// and leaves the body empty, and a malformed %-escape throws
								// IllegalArgumentException.
								reqBody = URLDecoder.decode(deStr, charsetString);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						System.out.println(">>>>>>>>>>>>>>>  " + reqBody);

						// Sizes come from getBytes, which uses the platform default charset. An
						// empty query gives a null pointer and size 0.
						if(reqBody.getBytes().length==0) {
							postInfo.pPostData = null;
						}else {
							Pointer ptr = new Memory(reqBody.getBytes().length);
							ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length);
							reqBodysize = reqBody.getBytes().length;
							postInfo.pPostData = ptr;
							ptr.clear(0);
						}
						// Fixed at 5, the JSON code, whatever the query holds.
						postInfo.cContentType=5;	//cContentType GET시 고정값 Json
					}

					if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("boundary: " + req_boundary);
					if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("GET reqBody START ----\n "+reqBody+"reqBody END ------\n");
					System.out.println(reqBody);

					postInfo.nStartSec = 0;
					postInfo.nStartUSec = 0;
					postInfo.nPostAttackCheck = 0;
					postInfo.nCurRecvLen = 0;
					postInfo.nContentSize = 0;
					if(req_content_length!=null) {
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					}


					Memory mBoundary = new Memory(256);
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);
					// PostInfo::nBoundarySize
					postInfo.nBoundarySize = req_boundary.length();
					// PostInfo::nPostDataSize
					postInfo.nPostDataSize = reqBodysize;

					//LIBFILTER_CheckPolicyOnPrePost 디텍터 연동 전처리 작업
					postInfo.FormData = new PostFormData();

					// Same two-step check as for POST, with the same verdict mapping.
					action = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
					if(action == 0) {
						return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
					}else if(action==1 || action==2 || action==5){
						//error page일 경우, 여기서 error page로 빠지지 않고 넘어간다.
						action = 1;
					}else if(action == 4) {
						return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
					}else if (action == 3) {
						return prepareSendDataToFilter(3,err404Str, err500Str, redirectStr, errPage, 1, null);
					}else {
						action=1;
					}


					action = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
					if(debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: " + action);

					if(action == 0) {
						return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
					}else if(action==1 || action==2 || action==5){
						//error page일 경우, 여기서 error page로 빠지지 않고 넘어간다.
						action = 1;
					}else if(action == 4) {
						return prepareSendDataToFilter(4,err404Str, err500Str, redirectStr, errPage, 1, null);
					}else if (action == 3) {
						return prepareSendDataToFilter(3,err404Str, err500Str, redirectStr, errPage, 1, null);
					}else {
						action=1;
					}

				}

			}

			// 원본 response를 복사본으로 받아 응답 정책을 검사한다.
			int resAction = 1;

			try {
				// Wraps the original response so the body written by the chain can be read back
				// with getCopy.
				HttpServletResponseCP responseCopy = new HttpServletResponseCP(ORG_res);
				System.out.println("req_method  >> " +  req_method);

				// POST requests go down the chain with the wrapper set earlier: reqWrapper for
				// multipart, XML, JSON or text, and reqWrapper2 for every other content type.
				if(req_method.equals("POST")){
					//요청 content-type에 따라 분기 처리.
					if(  req_content_type.toLowerCase().contains("multi") ||
						req_content_type.toLowerCase().contains("xml") ||
						req_content_type.toLowerCase().contains("json") ||
						req_content_type.toLowerCase().contains("text")  ) {
						chain.doFilter( reqWrapper, responseCopy);
						responseCopy.flushBuffer();
					}else if(req_content_type.toLowerCase().contains("encode") ) {
						chain.doFilter( reqWrapper2, responseCopy);
						responseCopy.flushBuffer();
					}else {
						chain.doFilter( reqWrapper2, responseCopy);
						responseCopy.flushBuffer();
					}
				}
				else {
					// For other methods, css, js and do never reach this point, so the else branch
					// handles only jsp, which gets the original response. The chain runs only when
					// the response is not yet committed.
					if( !ext.equals("css") && !ext.equals("js") && !ext.equals("do") &&!ext.equals("jsp")) {
						if(!ORG_res.isCommitted()){
							chain.doFilter(req, responseCopy);
							responseCopy.flushBuffer();
						}
					}else {
						if(!ORG_res.isCommitted()){
							chain.doFilter( req, res);
							responseCopy.flushBuffer();
						}
					}
				}
				byte[] copy = responseCopy.getCopy();  // 실제 Response Data

				// The status is always recorded as 200. The body is decoded with the response
				// charset, and both sizes are its length in platform default charset bytes.
				requestInfo.nHttpStatus=HttpServletResponse.SC_OK;
				requestInfo.szResponseBody= new String(copy,res.getCharacterEncoding());

				requestInfo.nContentSize=requestInfo.szResponseBody.getBytes().length;
				requestInfo.nResponseBodySize=requestInfo.szResponseBody.getBytes().length;

				if(debugMod)
					libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::" + res.getContentType());

				// Replaces the request content type with the response's, or with empty text when
				// none is set.
				if(res.getContentType() != null) {
					Memory mContentType2 =new Memory(256);
					mContentType2.setString(0, res.getContentType());
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);
				}else {
					Memory mContentType2 =new Memory(256);
					mContentType2.setString(0, "");
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);


				}

				// The response check may fill the extra header buffers read next and the chunk
				// flag tested at the end.
				libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);


				// Five extra header names sit in 20-byte slots, slot ii starting at ii*20. Only
				// zero bytes are skipped. A negative byte cast to char gives a value from 0xFF80
				// up, so high-bit bytes are appended as such chars instead of being dropped.
				String [] arrExName = new String [5];

				for(int ii=0; ii<5; ii++) {
					StringBuffer sb = new StringBuffer();
					for(int jj=0; jj < 20; jj++) {
						if((char)requestInfo.szExHeadName[ii*20+jj] >0)
							sb.append((char)requestInfo.szExHeadName[ii*20+jj]);
					}

					arrExName[ii] = sb.toString();
				}

				// Five header values are read the same way, from 100-byte slots starting at
				// ii*100.
				String [] arrExVal = new String [5];


				for(int ii=0; ii<5; ii++) {
					StringBuffer sb = new StringBuffer();
					for(int jj=0; jj < 100; jj++) {
						if((char)requestInfo.szExHeadValue[ii*100+jj] >0)
							sb.append((char)requestInfo.szExHeadValue[ii*100+jj]);
					}


					arrExVal[ii] = sb.toString();
				}


				// Only slots with a non-empty name become headers on the original response.
				for(int ii=0; ii<5; ii++) {
					if(!arrExName[ii].equals("") && arrExName[ii] != null)
						ORG_res.setHeader(arrExName[ii], arrExVal[ii]);
				}

				// The raw-data check runs only when the response check set the chunk flag. Its
				// verdict becomes resAction as returned, without the mapping used above.
				if(requestInfo.nCheckResponseChunkData > 0)
					resAction = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);

			}catch(Exception e) {
				// Every failure in this phase, including IOException and ServletException from the
				// chain, is rethrown unchecked.
				throw new RuntimeException(e);
			}

			// Flag 2 tells the caller that fixedResponse holds the captured body.
			return prepareSendDataToFilter(resAction, err404Str, err500Str, redirectStr, errPage, 2, requestInfo.szResponseBody);

		}

		// Reached only for css, js and do extensions. The null page arguments make
		// prepareSendDataToFilter use errPage for both error pages.
		return prepareSendDataToFilter(9, null, null, null, errPage, 1, null);
	}


	/** 결과를 필터로 전달하기 위해 변수를 설정하는 함수
	 */
	public Map<String, Object> prepareSendDataToFilter(int action, String err404Str, String err500Str, String redirectStr, String errPage, int flag, String fixedResponse) {

		// The map keys are action, err404Str, err500Str, redirectStr, flag and fixedResponse. A
		// null error page falls back to errPage and a null redirect to empty text. Empty strings
		// are kept, so blank native buffers stay blank.
		Map<String, Object> resultMap = new HashMap<String,Object>();
		resultMap.put("action", action);
		if(err404Str == null)
			err404Str = errPage;

		if(err500Str == null)
			err500Str = errPage;

		if(redirectStr ==null)
			redirectStr = "";

		resultMap.put("err404Str", err404Str);
		resultMap.put("err500Str", err500Str);
		resultMap.put("redirectStr", redirectStr);
		resultMap.put("flag", flag);
		resultMap.put("fixedResponse", fixedResponse);
		return resultMap;
	}

	/**
	 * Builds a file: URL from the canonical path of the servlet-api jar plus a trailing separator
	 * and adds it to a local list. Failures to form the URL or resolve the path are printed, not
	 * thrown.
	 */
	public void servletLoader() {
		ArrayList<URL> urls = new ArrayList<URL>();
		URLStreamHandler streamHandler = null;
		File classPath = new File("/usr/local/deepfinder/lib/servlet-api.jar");
		try {
			urls.add(new URL(null, "file:" + classPath.getCanonicalPath() + File.separator, streamHandler));
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

	}


}

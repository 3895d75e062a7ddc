/*
 * JNA mapping of one HTTP exchange passed by reference to LibFilterI's checks, with request fields
 * first and response fields after. FieldOrder must list every field in native order. Each byte
 * array's length fixes the space reserved inline, so changing a size or the order shifts every
 * later field.
 */
package com.df.structureVO;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * HTTP 요청/응답 정보 (바이트 배열 크기는 모듈이 복사하는 Memory 크기와 같다)
 */
@Structure.FieldOrder({"nUrlLineSize", "cMethod", "szDomain", "szRemoteIP", "szMethod", "szFixedURI", "szRealFileName",
		"szContentType", "szRequestURI", "szCookie", "szReferer", "szRedirPg01", "szRedirPg02", "szRedirPg03",
		"szRedirArgs", "szQueryString", "szRawHeader", "szHeaderName", "szHeaderValue", "nHttpStatus",
		"szResponseBody", "nContentSize", "nResponseBodySize", "szExHeadName", "szExHeadValue",
		"nCheckResponseChunkData"})
public class RequestInfoStruct extends Structure {

	// 헤더 이름/값 포인터 배열 크기 (마지막은 null)
	public static final int MAX_HEADER = 64;

	public int nUrlLineSize;											//1
	public byte cMethod;												//2
	public byte[] szDomain = new byte[128];								//3
	public byte[] szRemoteIP = new byte[21];							//4
	public byte[] szMethod = new byte[16];								//5
	public byte[] szFixedURI = new byte[2560];							//6
	public byte[] szRealFileName = new byte[1024];						//7
	public byte[] szContentType = new byte[256];						//8
	public byte[] szRequestURI = new byte[4096];						//9
	// A String field is carried as a pointer to a NUL-terminated native string, not as inline
	// bytes.
	public String szCookie;												//10
	public byte[] szReferer = new byte[1024];							//11
	public byte[] szRedirPg01 = new byte[256];							//12
	public byte[] szRedirPg02 = new byte[256];							//13
	public byte[] szRedirPg03 = new byte[256];							//14
	public byte[] szRedirArgs = new byte[1024];							//15
	public String szQueryString;										//16
	public String szRawHeader;											//17
	// Each Pointer array reserves 64 slots inline, so at most 63 headers fit before the closing
	// null.
	public Pointer[] szHeaderName = new Pointer[MAX_HEADER];			//19
	public Pointer[] szHeaderValue = new Pointer[MAX_HEADER];			//21

	// 응답
	public int nHttpStatus;
	// Like szCookie, the body travels as a string pointer, so this structure puts no bound on its
	// length.
	public String szResponseBody;
	public int nContentSize;
	public int nResponseBodySize;
	public byte[] szExHeadName = new byte[100];							// 20바이트 x 5
	public byte[] szExHeadValue = new byte[500];						// 100바이트 x 5
	public int nCheckResponseChunkData;

	public static class ByReference extends RequestInfoStruct implements Structure.ByReference {
	}
}

/*
 * JNA mapping of a request body's details, passed together with RequestInfoStruct to the POST
 * checks of LibFilterI; fields are laid out in FieldOrder's sequence.
 */
package com.df.structureVO;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * POST(요청 바디) 정보
 */
@Structure.FieldOrder({"pPostData", "cContentType", "nStartSec", "nStartUSec", "nPostAttackCheck", "nCurRecvLen",
		"nContentSize", "nBoundarySize", "nPostDataSize", "szBoundary", "FormData"})
public class PostInfo extends Structure {

	public Pointer pPostData;
	public byte cContentType;
	public int nStartSec;
	public int nStartUSec;
	public int nPostAttackCheck;
	public int nCurRecvLen;
	public int nContentSize;
	public int nBoundarySize;
	public int nPostDataSize;
	public byte[] szBoundary = new byte[256];
	// A nested Structure field is laid out inline, not as a pointer.
	public PostFormData FormData = new PostFormData();

	public static class ByReference extends PostInfo implements Structure.ByReference {
	}
}

/*
 * JNA mapping of the engine's default property block, passed by reference to
 * LIBFILTER_GetDefaultProperty; FieldOrder fixes the native field sequence.
 */
package com.df.structureVO;

import com.sun.jna.Structure;

/**
 * 엔진 기본 설정 (szRealIP: 실제 IP 헤더 이름 3개, 40바이트씩)
 */
@Structure.FieldOrder({"nIsRun", "nBypass", "nControlFlag", "nIsDebug", "szRealIP"})
public class ExportPropertyStruct extends Structure {

	public int nIsRun;
	public int nBypass;
	public int nControlFlag;
	public int nIsDebug;
	public byte[] szRealIP = new byte[120];

	public static class ByReference extends ExportPropertyStruct implements Structure.ByReference {
	}

	public void setnIsRun(int nIsRun) {
		this.nIsRun = nIsRun;
	}

	public void setnBypass(int nBypass) {
		this.nBypass = nBypass;
	}

	public void setnControlFlag(int nControlFlag) {
		this.nControlFlag = nControlFlag;
	}

	public void setnIsDebug(int nIsDebug) {
		this.nIsDebug = nIsDebug;
	}

	// JNA sizes the structure from the array length, so a replacement should stay 120 bytes.
	public void setSzRealIP(byte[] szRealIP) {
		this.szRealIP = szRealIP;
	}
}

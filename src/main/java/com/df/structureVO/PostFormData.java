package com.df.structureVO;

import com.sun.jna.Structure;

/**
 * PostInfo 안의 폼 데이터 (모듈에서 사용하는 멤버 없음)
 */
@Structure.FieldOrder({"nReserved"})
public class PostFormData extends Structure {

	public int nReserved;
}

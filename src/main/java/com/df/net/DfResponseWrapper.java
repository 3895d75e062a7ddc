/*
 * Exposes the captured body as text: toString decodes the copy with the response's character
 * encoding, falling back to the platform default charset if that name is unsupported.
 */
package com.df.net;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

/**
 * 응답 바디를 복사본에 담는 응답 래퍼, toString()은 담은 바디
 */
public class DfResponseWrapper extends HttpServletResponseCP {

	public DfResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public String toString() {
		try {
			return new String(getCopy(), getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			return new String(getCopy());
		}
	}
}

/*
 * Reads the request body fully into memory on first use and serves every later getInputStream or
 * getReader call from that byte array, each starting again at byte zero.
 */
package com.df.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * 요청 바디를 한 번 읽어 보관하고, 몇 번이든 다시 읽을 수 있게 하는 요청 래퍼
 */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {

	private byte[] body;

	public MultiReadHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	private byte[] getBody() throws IOException {
		if (body == null) {
			// Only the first call consumes the container's stream; an empty body is cached as a
			// zero-length array, so it is not read again.
			body = IOUtils.toByteArray(super.getInputStream());
		}
		return body;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(getBody());
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		// Without a declared request encoding the bytes are decoded as ISO-8859-1, one character
		// per byte.
		String charset = getCharacterEncoding() != null ? getCharacterEncoding() : "ISO-8859-1";
		return new BufferedReader(new InputStreamReader(getInputStream(), charset));
	}
}

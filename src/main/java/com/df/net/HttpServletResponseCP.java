/*
 * Captures everything written to the body in an in-memory buffer, while headers and status still
 * reach the wrapped response. The output stream and the writer share that one buffer. getCopy
 * flushes the writer before taking its snapshot, so text written through getWriter is included.
 */
package com.df.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 응답 바디를 실제 응답으로 보내지 않고 복사본에 담는 응답 래퍼 (헤더와 상태는 실제 응답으로 간다)
 */
public class HttpServletResponseCP extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public HttpServletResponseCP(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					copy.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					copy.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// The writer's charset is the encoding in effect at the first getWriter call; later
			// encoding changes do not re-encode it.
			writer = new PrintWriter(new OutputStreamWriter(copy, getCharacterEncoding()));
		}
		return writer;
	}

	// 실제 응답은 커밋하지 않고 writer 내용만 복사본으로 보낸다
	@Override
	public void flushBuffer() {
		if (writer != null) {
			writer.flush();
		}
	}

	public byte[] getCopy() {
		flushBuffer();
		return copy.toByteArray();
	}
}

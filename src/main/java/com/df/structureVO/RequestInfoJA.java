/*
 * Plain Java holder, not a native structure: remote_ip and referer can only be set, while method,
 * url and content_type can also be read back.
 */
package com.df.structureVO;

/**
 * 요청 정보 (요청 검사와 응답 검사 사이에 전달)
 */
public class RequestInfoJA {

	private String remote_ip;
	private String method;
	private String url;
	private String content_type;
	private String referer;

	public void setRemote_ip(String remote_ip) {
		this.remote_ip = remote_ip;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent_type() {
		return content_type;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}
}

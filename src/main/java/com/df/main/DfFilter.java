/*
 * Reads its init parameters once, then for each request passes the request, response, chain and
 * those settings to a new DfFilterModuleNew's inspector and acts on the returned map. Action 9
 * runs the chain untouched, 3 sends 403 and 4 redirects. Any other action writes the map's
 * fixedResponse text, if present, to a response not yet committed. This method calls the chain
 * only for action 9; otherwise only inspector, which receives the chain, can run the application.
 */
package com.df.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 요청마다 DfFilterModuleNew.inspector 를 호출하고 결과(action, fixedResponse ...)에 따라 응답하는 필터
 */
public class DfFilter implements Filter {

	private String encoding;
	private String osBit;
	private int debug;
	private List<String> extList = new ArrayList<String>();

	@Override
	public void init(FilterConfig config) throws ServletException {
		encoding = getParam(config, "encoding", "UTF-8");
		osBit = getParam(config, "osBit", "64");
		// A non-numeric debug value makes parseInt throw, so init fails.
		debug = Integer.parseInt(getParam(config, "debug", "0"));
		// Trims, lowercases and drops blank entries: " PNG,jpg,," gives [png, jpg], and the empty
		// default gives an empty list.
		for (String ext : getParam(config, "extList", "").split(",")) {
			if (!ext.trim().equals("")) {
				extList.add(ext.trim().toLowerCase());
			}
		}
		new DfFilterModuleNew().leetest(config.getFilterName(), null);
	}

	private String getParam(FilterConfig config, String name, String defaultValue) {
		String value = config.getInitParameter(name);
		return value != null ? value : defaultValue;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		// 모듈은 판정(action 등)을 필드에 담으므로 요청마다 새로 만든다
		Map<String, Object> resultMap = new DfFilterModuleNew().inspector(request, response, chain, encoding, osBit, debug, extList);
		int action = (Integer) resultMap.get("action");

		if (action == 9) {
			// css, js, extList: 검사하지 않은 요청
			chain.doFilter(request, response);
		} else if (action == 3) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else if (action == 4) {
			String target = (String) resultMap.get("redirectStr");
			// Fallback order is redirectStr, then err404Str, then the built-in block page; both
			// map entries must be non-null strings here.
			if (target.equals("")) {
				target = (String) resultMap.get("err404Str");
			}
			if (target.equals("")) {
				target = req.getContextPath() + "/DfError";
			}
			res.sendRedirect(target);
		} else if (resultMap.get("fixedResponse") != null && !res.isCommitted()) {
			// 응답 복사본을 검사한 내용을 실제 응답으로 보낸다 (flag 2, 애플리케이션이 sendError 한 응답은 제외)
			res.getOutputStream().write(((String) resultMap.get("fixedResponse")).getBytes(res.getCharacterEncoding()));
		}
	}

	@Override
	public void destroy() {
	}
}

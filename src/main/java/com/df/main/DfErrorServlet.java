/*
 * Renders a fixed HTML page saying the request was blocked. DfFilter redirects here, to the
 * context path plus /DfError, when the verdict gives no redirect target.
 */
package com.df.main;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 차단 페이지 (/DfError)
 */
public class DfErrorServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/html; charset=UTF-8");
		res.getWriter().print("<!DOCTYPE html><html><head><title>Blocked</title></head>"
				+ "<body><h1>The request was blocked.</h1></body></html>");
	}
}

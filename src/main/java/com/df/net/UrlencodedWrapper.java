/*
 * Wraps a servlet request, keeping the wrapped request in a public field and storing its parameter
 * map in a field when the wrapper is built.
 */
package com.df.net;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that keeps the original request and its parameter map.
 */
public class UrlencodedWrapper extends HttpServletRequestWrapper {
    public HttpServletRequest orgRequest = null;
    private Map parameterMap;

    public UrlencodedWrapper(HttpServletRequest request) {
        super(request);
        orgRequest = request;
        parameterMap = getOrgParameterMap();
    }

    public Map getOrgParameterMap() {
        // Goes through the base wrapper, which passes the call on to the wrapped request.
        return super.getParameterMap();
    }

}

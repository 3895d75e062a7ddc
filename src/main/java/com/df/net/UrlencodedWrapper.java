package com.df.net;

import java.util.HashMap;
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
        parameterMap = new HashMap();
        // Holds the wrapped request's own parameter map, taken once during construction.
        parameterMap = (Map) getOrgParameterMap();
    }

    public Map getOrgParameterMap() {
        Map orgParameterMap = null;
        // Goes through the base wrapper, so subclass overrides of getParameterMap are bypassed.
        orgParameterMap = super.getParameterMap();

        return orgParameterMap;
    }

}

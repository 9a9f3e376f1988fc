// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
// The host sets the current request and response for each request it serves.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletContextThreadLocal
{
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
    private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<HttpServletResponse>();

    public static HttpServletRequest getRequest()
    {
        return request.get();
    }

    public static HttpServletResponse getResponse()
    {
        return response.get();
    }

    public static void set(HttpServletRequest req, HttpServletResponse resp)
    {
        request.set(req);
        response.set(resp);
    }
}

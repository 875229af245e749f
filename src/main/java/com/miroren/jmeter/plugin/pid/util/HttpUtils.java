/*
 * Sends a GET to a URL with a long-polling header and parses the response body as a fastjson
 * object.
 */
package com.miroren.jmeter.plugin.pid.util;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HttpUtils {

    public final static String LONG_POLLING_HEADER = "Long-Pulling-Timeout";
    /**
     * Sent only as a header value; the HTTP request itself gets no timeout here.
     */
    public final static String LONG_POLLING_REQUEST_TIMEOUT = "30000";

    public static JSONObject get(String url) {
        String response = HttpRequest.get(url)
                .header(LONG_POLLING_HEADER, LONG_POLLING_REQUEST_TIMEOUT)
                .execute().body();
        return JSON.parseObject(response);
    }
}

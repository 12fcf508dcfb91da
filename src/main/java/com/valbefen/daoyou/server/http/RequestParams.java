package com.valbefen.daoyou.server.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form fields of a POST, kept in the order they were put. */
public class RequestParams {

    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    /** A null value leaves the field out. */
    public void put(String key, String value) {
        if (key != null && value != null)
            mParams.put(key, value);
    }

    /** The fields as an application/x-www-form-urlencoded body (UTF-8). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                  .append('=')
                  .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}

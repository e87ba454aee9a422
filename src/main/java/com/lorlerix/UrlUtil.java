/*
 * Splits a URL's query into a name-to-value map.
 */
package com.lorlerix;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析 url 参数
 */
public class UrlUtil {
    public static class UrlEntity {
        /** 查询参数: name → value */
        public Map<String, String> params = new HashMap<>();
    }

    public static UrlEntity parse(String url) {
        UrlEntity entity = new UrlEntity();
        int start = url.indexOf('?');
        if (start < 0) {
            return entity;
        }
        // "a?x=1&y&=2" gives only x→1: pairs without a name or "=" are dropped. Values are not
        // decoded, and a repeated name keeps its last value.
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                entity.params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return entity;
    }
}

package com.valdanix.device.data.util;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform's utilities: a copy into another type through JSON.
 */
public final class Utils {
    private Utils() {
    }

    public static <T> T copy(Object source, Class<T> type) {
        return JSON.parseObject(JSON.toJSONString(source), type);
    }
}

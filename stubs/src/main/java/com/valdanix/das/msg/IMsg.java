package com.valdanix.das.msg;

import java.util.Map;

/**
 * Stand-in for the platform's message interface.
 */
public interface IMsg {
    String getMsgCode();

    String getSourceDeviceType();

    String getSourceDeviceId();

    String getTargetDeviceId();

    Map<String, Object> getParams();

    Object get(String key);

    long getTimestamp();
}

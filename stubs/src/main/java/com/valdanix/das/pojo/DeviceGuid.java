package com.valdanix.das.pojo;

/**
 * Stand-in for the platform's device ids: only the cloud's own type and number.
 */
public final class DeviceGuid {
    private static final String CLOUD_TYPE = "CLOUD";
    private static final String CLOUD_NUM = "0";

    private DeviceGuid() {
    }

    public static String getCloudType() {
        return CLOUD_TYPE;
    }

    public static String getCloudNum() {
        return CLOUD_NUM;
    }
}

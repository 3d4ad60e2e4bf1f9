package com.valdanix.sds.dto;

/**
 * Stand-in for the platform's one factor reading of a device.
 */
public class DeviceFactorData {
    private String deviceType;
    private String deviceId;
    private long acquisitionDatetime;
    private String deviceFactorCode;
    private Object deviceFactorValue;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getAcquisitionDatetime() {
        return acquisitionDatetime;
    }

    public void setAcquisitionDatetime(long acquisitionDatetime) {
        this.acquisitionDatetime = acquisitionDatetime;
    }

    public String getDeviceFactorCode() {
        return deviceFactorCode;
    }

    public void setDeviceFactorCode(String deviceFactorCode) {
        this.deviceFactorCode = deviceFactorCode;
    }

    public Object getDeviceFactorValue() {
        return deviceFactorValue;
    }

    public void setDeviceFactorValue(Object deviceFactorValue) {
        this.deviceFactorValue = deviceFactorValue;
    }
}

package com.valdanix.sds.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's factors data of one device.
 */
public class DeviceFactorsData {
    private String deviceCode;
    private List<DeviceFactorData> deviceFactorDataList = new ArrayList<>();

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public List<DeviceFactorData> getDeviceFactorDataList() {
        return deviceFactorDataList;
    }
}

package com.valdanix.sds.service;

import com.valdanix.sds.dto.DeviceFactorsData;

/**
 * Stand-in for the platform's simple data service.
 */
public interface ISimpleDataService {
    void saveDeviceFactorsData(DeviceFactorsData data);
}

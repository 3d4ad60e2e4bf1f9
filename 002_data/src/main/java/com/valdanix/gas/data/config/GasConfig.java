/*
 * Binds the ZooKeeper connect string and register query interval from configuration, and asks SDS
 * and DMS for a service handle with that string on every getter call.
 */
package com.valdanix.gas.data.config;

import com.valdanix.dms.DMS;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.sds.SDS;
import com.valdanix.sds.service.ISimpleDataService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GasConfig {

    @Value("${zookeeper.connectString}")
    private String zkConnectString;
    /**
     * Pause in milliseconds between register reads, 500 when the property is unset.
     */
    @Value("${register.query.interval:500}")
    private long registerQueryInterval;

    public ISimpleDataService getSds() {
        return SDS.getService(zkConnectString);
    }

    public IDeviceManageService getDms() {
        return DMS.getService(zkConnectString);
    }

    public long getRegisterQueryInterval() {
        return registerQueryInterval;
    }
}

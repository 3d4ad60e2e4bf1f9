package com.valdanix.sds;

import com.alibaba.fastjson.JSON;
import com.valdanix.common.service.ZkClient;
import com.valdanix.sds.service.ISimpleDataService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's data service lookup. Factors data is stored as JSON in a
 * persistent sequential node under /sds/&lt;deviceCode&gt; in ZooKeeper, and logged.
 */
public final class SDS {
    private static final Logger LOGGER = LoggerFactory.getLogger(SDS.class);
    private static final Map<String, ISimpleDataService> SERVICES = new ConcurrentHashMap<>();

    private SDS() {
    }

    public static ISimpleDataService getService(String connectString) {
        return SERVICES.computeIfAbsent(connectString, SDS::newService);
    }

    private static ISimpleDataService newService(String connectString) {
        ZkClient zkClient = new ZkClient(connectString);
        return data -> {
            String json = JSON.toJSONString(data);
            String path = zkClient.createSequential("/sds/" + data.getDeviceCode(), json);
            LOGGER.info("saved device factors data at {}: {}", path, json);
        };
    }
}

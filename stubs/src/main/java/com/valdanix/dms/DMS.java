package com.valdanix.dms;

import com.alibaba.fastjson.JSON;
import com.valdanix.common.service.ZkSubscribePublishService;
import com.valdanix.das.pojo.CacheMsgWrap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's device manage service lookup. A message sent goes on the command
 * topic, where the DAS node that holds the target device writes it to the device.
 */
public final class DMS {
    private static final Map<String, IDeviceManageService> SERVICES = new ConcurrentHashMap<>();

    private DMS() {
    }

    public static IDeviceManageService getService(String connectString) {
        return SERVICES.computeIfAbsent(connectString, DMS::newService);
    }

    private static IDeviceManageService newService(String connectString) {
        ZkSubscribePublishService sps = new ZkSubscribePublishService(connectString);
        return msg -> sps.publishMessage(DmsTopics.COMMAND_TOPIC, JSON.toJSONString(new CacheMsgWrap(msg)));
    }
}

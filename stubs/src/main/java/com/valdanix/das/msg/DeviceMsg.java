package com.valdanix.das.msg;

import com.valdanix.das.pojo.DeviceGuid;

/**
 * Stand-in for the platform's device message, to the cloud or from it.
 */
public class DeviceMsg extends BaseMsg {

    public static DeviceMsg newMsgToCloud() {
        return new DeviceMsg();
    }

    public static DeviceMsg newMsgFromCloud(String msgCode, String targetType, String targetId) {
        DeviceMsg msg = new DeviceMsg();
        msg.setMsgCode(msgCode);
        msg.setSourceDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
        msg.setTargetDevice(targetType, targetId);
        return msg;
    }
}

package com.valdanix.dms;

import com.valdanix.das.msg.IMsg;

/**
 * Stand-in for the platform's device manage service: sends a cloud message to a device.
 */
public interface IDeviceManageService {
    void sendMsg(IMsg msg);
}

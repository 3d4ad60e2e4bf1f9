package com.valdanix.das.msg;

/**
 * Stand-in for the platform's device data message.
 */
public class DeviceDataMsg extends BaseMsg {
}

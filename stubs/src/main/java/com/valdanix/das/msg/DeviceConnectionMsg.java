package com.valdanix.das.msg;

/**
 * Stand-in for the platform's message that a device has connected to a DAS node.
 */
public class DeviceConnectionMsg extends BaseMsg {
    public static final String MSG_CODE = "CONNECTION";

    private boolean connected;
    private String dasNodeId;
    private String terminalIp;

    public DeviceConnectionMsg() {
        setMsgCode(MSG_CODE);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getDasNodeId() {
        return dasNodeId;
    }

    public void setDasNodeId(String dasNodeId) {
        this.dasNodeId = dasNodeId;
    }

    public String getTerminalIp() {
        return terminalIp;
    }

    public void setTerminalIp(String terminalIp) {
        this.terminalIp = terminalIp;
    }
}

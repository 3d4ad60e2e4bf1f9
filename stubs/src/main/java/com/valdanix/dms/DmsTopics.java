package com.valdanix.dms;

/**
 * Stand-in for the platform's topic names: one topic a device type, and the command topic
 * that every DAS node listens to.
 */
public final class DmsTopics {
    public static final String COMMAND_TOPIC = "dms.command";

    private DmsTopics() {
    }

    public static String getTopicByDeviceType(String deviceType) {
        return "dms.device." + deviceType;
    }
}

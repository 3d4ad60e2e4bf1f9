package com.valdanix.common.service;

/**
 * Stand-in: a listener that ISubscribePublishService hands each message of its topics to.
 */
public abstract class AbstractMessageListener {
    protected abstract void handleMessage(String topic, String jsonMsg);
}

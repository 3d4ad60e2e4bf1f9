package com.valdanix.common.service;

import java.util.List;

/**
 * Stand-in for the platform's subscribe/publish bus.
 */
public interface ISubscribePublishService {
    void subscribeMessage(AbstractMessageListener listener, List<String> topics);

    void unsubscribeMessage(AbstractMessageListener listener, List<String> topics);

    void publishMessage(String topic, String jsonMsg);
}

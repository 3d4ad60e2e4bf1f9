package com.valdanix.das.core;

import com.valdanix.das.msg.IMsg;

/**
 * Stand-in: decides whether a message from a device goes on to the cloud side.
 */
public interface InboundMsgProcessor {
    boolean processInboundMsg(IMsg msg);
}

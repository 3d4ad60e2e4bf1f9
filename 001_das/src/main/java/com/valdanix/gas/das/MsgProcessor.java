/*
 * Accepts every inbound message by returning true and does nothing else with it.
 */
package com.valdanix.gas.das;

import com.valdanix.das.core.InboundMsgProcessor;
import com.valdanix.das.msg.IMsg;

import org.springframework.stereotype.Component;

@Component
public class MsgProcessor
		implements InboundMsgProcessor {
	@Override
	public boolean processInboundMsg(IMsg msg) {
		return true;
	}
}

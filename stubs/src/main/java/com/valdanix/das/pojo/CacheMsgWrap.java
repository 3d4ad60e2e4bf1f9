package com.valdanix.das.pojo;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.valdanix.das.msg.IMsg;

/**
 * Stand-in for the platform's envelope of a message on the bus. It keeps the message's class
 * so that getMsg gives back the same kind of message.
 */
public class CacheMsgWrap {
    private String msgClass;
    private JSONObject msgData;

    public CacheMsgWrap() {
    }

    public CacheMsgWrap(IMsg msg) {
        this.msgClass = msg.getClass().getName();
        this.msgData = (JSONObject) JSONObject.toJSON(msg);
    }

    @JSONField(serialize = false)
    public IMsg getMsg() {
        if (msgClass == null || msgData == null) {
            return null;
        }
        try {
            return msgData.toJavaObject(Class.forName(msgClass).asSubclass(IMsg.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown message class " + msgClass, e);
        }
    }

    public String getMsgClass() {
        return msgClass;
    }

    public void setMsgClass(String msgClass) {
        this.msgClass = msgClass;
    }

    public JSONObject getMsgData() {
        return msgData;
    }

    public void setMsgData(JSONObject msgData) {
        this.msgData = msgData;
    }
}

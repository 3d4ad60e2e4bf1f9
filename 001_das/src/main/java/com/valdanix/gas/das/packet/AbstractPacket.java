package com.valdanix.gas.das.packet;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A packet of one function code: pack() gives the payload of a request, unpack(byte[]) reads
 * the payload of a reply into the parameter map.
 */
public abstract class AbstractPacket {
    private final String msgCode;
    /**
     * Starts empty; put with a key already present overwrites the earlier value.
     */
    private Map<String, Object> paramMap = Maps.newHashMap();

    public AbstractPacket(String msgCode) {
        this.msgCode = msgCode;
    }

    public abstract byte[] pack();

    public abstract void unpack(byte[] bytes);

    public Object get(String key) {
        return paramMap.get(key);
    }

    public void put(String key, Object value) {
        paramMap.put(key, value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it show in get and put.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Replaces the map outright; after a null here, get and put throw NullPointerException.
     */
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}

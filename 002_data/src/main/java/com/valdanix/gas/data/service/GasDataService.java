/*
 * Subscribes to the device topic for the "MBGAS" type and reacts to each published message by its
 * code. A "HB" message sends one "03" register read per slave and channel through DMS, pausing
 * between requests. An "03" message has its params stored through SDS under an id built from
 * device type, device code, slave id and gas channel. Subscription starts after injection and ends
 * before destruction.
 */
package com.valdanix.gas.data.service;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.valdanix.common.service.AbstractMessageListener;
import com.valdanix.common.service.ISubscribePublishService;
import com.valdanix.das.common.ByteUtil;
import com.valdanix.das.msg.DeviceDataMsg;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.device.data.exception.DeviceDataServiceException;
import com.valdanix.device.data.util.Utils;
import com.valdanix.dms.DmsTopics;
import com.valdanix.gas.data.config.GasConfig;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GasDataService extends AbstractMessageListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(GasDataService.class);
    private static final List<String> TOPICS = Collections.singletonList(DmsTopics.getTopicByDeviceType("MBGAS"));
    @Autowired
    private ISubscribePublishService sps;
    @Autowired
    private GasConfig gasConfig;
    /**
     * Maps a message's gasName to the channel number used in the storage id; any other name yields
     * channel 0.
     */
    private static final Map<String, Integer> GAS_CHANNEL_MAP = Maps.newHashMap();
    static {
        GAS_CHANNEL_MAP.put("NH3", 1);
        GAS_CHANNEL_MAP.put("H2S", 2);
    }
    /**
     * Polled on each "HB" message: one slave times two channels gives two read requests.
     */
    private static final int[] SLAVE_ID_ARR = {1};
    private static final int[] CHANNEL_ID_ARR = {1, 2};

    @PostConstruct
    public void postConstruct() {
        sps.subscribeMessage(this, TOPICS);
        LOGGER.info("subscribe DeviceMessage. TOPICS: {}", TOPICS);
    }

    @PreDestroy
    public void preDestroy() {
        sps.unsubscribeMessage(this, TOPICS);
        LOGGER.info("unsubscribe DeviceMessage. TOPICS: {}", TOPICS);
    }

    @Override
    protected void handleMessage(String topic, String jsonMsg) {
        LOGGER.info("received published msg. topic:{}\n{}", topic, jsonMsg);
        // A null wrapper or a null inner message is logged and dropped, so nothing downstream sees
        // null.
        CacheMsgWrap wrap = JSON.parseObject(jsonMsg, CacheMsgWrap.class);
        if (wrap == null) {
            LOGGER.error("received msg is not CacheMsgWrap type");
            return;
        }
        IMsg msg = wrap.getMsg();
        if (msg == null) {
            LOGGER.error("received DeviceMessage is null");
            return;
        }

        onReceivedPublishedMsg(msg);
    }

    private void onReceivedPublishedMsg(IMsg msg) {
        String msgCode = msg.getMsgCode();
        String deviceCode = msg.getSourceDeviceId();
        // Codes other than "HB" and "03", including "LG", are ignored; a null code would throw
        // NullPointerException from the switch.
        switch (msgCode) {
            case "HB":
                try {
                    // 全通道读取
                    for (int slaveId : SLAVE_ID_ARR) {
                        for (int channelId : CHANNEL_ID_ARR) {
                            readRegister(deviceCode, slaveId, channelId);
                            Thread.sleep(gasConfig.getRegisterQueryInterval());
                        }
                    }
                } catch (InterruptedException e) {
                    LOGGER.error(e.toString());
                    // Restores the interrupt flag cleared by the exception; the remaining reads
                    // for this message are skipped.
                    Thread.currentThread().interrupt();
                }
                break;
            case "03":
                process0x03(msg);
                break;
            case "LG":
            default:
                break;
        }
    }

    private void process0x03(IMsg msg) {
        DeviceDataMsg dataMsg;
        try {
            // A failed conversion is logged and rethrown wrapped in DeviceDataServiceException, so
            // nothing is stored.
            dataMsg = (DeviceDataMsg) Utils.copy(msg, DeviceDataMsg.class);
        } catch (Exception e) {
            LOGGER.error(e.toString());
            throw new DeviceDataServiceException(e);
        }

        // The id comes from the original message, while the stored factors come from the converted
        // DeviceDataMsg.
        String fullId = getSdsFullIdOf0x03(msg);

        processWithSds(fullId, dataMsg);
    }

    /**
     * deviceType + deviceCode + slaveId + channelId
     */
    private String getSdsFullIdOf0x03(IMsg msg) {
        String deviceType = msg.getSourceDeviceType();
        // 设备编号
        String deviceCode = msg.getSourceDeviceId();
        // 从ID
        Integer slaveId = (Integer) msg.get("slaveId");
        // Only the first byte of ByteUtil.getBytes is kept and written as hex; the channel below
        // is encoded the same way.
        String slaveIdHex = ByteUtil.bytesToHexString(new byte[]{ByteUtil.getBytes(slaveId)[0]});
        // 气体名称
        String gasName = (String) msg.get("gasName");
        // 通道ID
        int channelId = getChannelId(deviceCode, slaveIdHex, gasName);
        String channelIdHex = ByteUtil.bytesToHexString(new byte[]{ByteUtil.getBytes(channelId)[0]});

        // Segments are concatenated with no separator, e.g. type, code, slave hex, then the hex of
        // channel 2 for "H2S".
        return deviceType + deviceCode + slaveIdHex + channelIdHex;
    }

    /**
     * A null or unmapped gasName logs a warning and returns 0, which is still encoded into the id.
     */
    private int getChannelId(String deviceCode, String slaveId, String gasName) {
        Integer channelId = GAS_CHANNEL_MAP.get(gasName);
        if (channelId == null) {
            LOGGER.warn("no channel config for deviceCode[{}] slaveId[{}] gasName[{}]", deviceCode, slaveId, gasName);
            return 0;
        }
        return channelId;
    }

    private void processWithSds(String fullId, DeviceDataMsg msg) {
        String deviceType = msg.getSourceDeviceType();
        Map<String, Object> map = msg.getParams();
        if (MapUtils.isEmpty(map)) {
            LOGGER.warn("params of DeviceDataMsg is empty");
            return;
        }

        DeviceFactorsData factorsData = new DeviceFactorsData();
        factorsData.setDeviceCode(fullId);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Entries with a null or empty factor code or a null value are skipped; the rest share
            // fullId and the message timestamp.
            if (Strings.isNullOrEmpty(key) || value == null) {
                LOGGER.warn("invalid factorCode or factorValue");
                continue;
            }

            DeviceFactorData factorData = new DeviceFactorData();
            factorData.setDeviceType(deviceType);
            factorData.setDeviceId(fullId);
            factorData.setAcquisitionDatetime(msg.getTimestamp());
            factorData.setDeviceFactorCode(key);
            factorData.setDeviceFactorValue(value);
            factorsData.getDeviceFactorDataList().add(factorData);
        }
        // Saved as one batch, even when every entry was skipped and the list is empty.
        gasConfig.getSds().saveDeviceFactorsData(factorsData);
    }

    private void readRegister(String deviceCode, int slaveId, int channelId) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("slaveId", slaveId);
        paramMap.put("slaveChannelId", channelId);
        // Sends an "03" request for device type "MBGAS" naming the slave and channel to read; "03"
        // is also the code routed to process0x03.
        DeviceMsg res = DeviceMsg.newMsgFromCloud("03", "MBGAS", deviceCode);
        res.setParams(paramMap);
        gasConfig.getDms().sendMsg(res);
    }
}

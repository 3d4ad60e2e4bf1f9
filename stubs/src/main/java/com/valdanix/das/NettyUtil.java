package com.valdanix.das;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

/**
 * Stand-in for the platform's Netty helpers: the device id bound to a connection, and its peer.
 */
public final class NettyUtil {
    private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

    private NettyUtil() {
    }

    public static String getClientId(Channel channel) {
        return channel.attr(CLIENT_ID).get();
    }

    public static void setClientId(Channel channel, String clientId) {
        channel.attr(CLIENT_ID).set(clientId);
    }

    public static String getChannelRemoteIP(Channel channel) {
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }
}

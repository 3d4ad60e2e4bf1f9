package com.valdanix.das.simple.tcp;

import com.alibaba.fastjson.JSON;
import com.valdanix.common.service.AbstractMessageListener;
import com.valdanix.common.service.ISubscribePublishService;
import com.valdanix.das.DasConfig;
import com.valdanix.das.NettyUtil;
import com.valdanix.das.core.IServer;
import com.valdanix.das.core.InboundMsgProcessor;
import com.valdanix.das.msg.DeviceConnectionMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.simple.ISimpleMsgResolver;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.dms.DmsTopics;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the platform's simple TCP server. Frames from a device go through the resolver
 * and, when the processor accepts them, onto the device type's topic; messages on the DMS
 * command topic go through the resolver to the connection of their target device.
 */
public abstract class AbsSimpleTcpServer implements IServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbsSimpleTcpServer.class);

    @Autowired
    private DasConfig dasConfig;
    @Autowired
    private ISimpleMsgResolver resolver;
    @Autowired
    private InboundMsgProcessor processor;
    @Autowired
    private ISubscribePublishService sps;

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    protected abstract ByteToMessageDecoder getFrameDecoder();

    @Override
    public void start() {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(getFrameDecoder(), new FrameHandler());
                    }
                });
        bootstrap.bind(dasConfig.getPort()).syncUninterruptibly();
        sps.subscribeMessage(new CommandListener(), Collections.singletonList(DmsTopics.COMMAND_TOPIC));
        LOGGER.info("DAS node {} listening on port {}", dasConfig.getDasNodeId(), dasConfig.getPort());
    }

    private class FrameHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
            List<IMsg> msgs = resolver.bufToMsg(ctx, frame.nioBuffer());
            if (msgs == null) {
                return;
            }
            for (IMsg msg : msgs) {
                if (msg instanceof DeviceConnectionMsg) {
                    NettyUtil.setClientId(ctx.channel(), msg.getSourceDeviceId());
                    channels.put(msg.getSourceDeviceId(), ctx.channel());
                }
                if (processor.processInboundMsg(msg)) {
                    sps.publishMessage(DmsTopics.getTopicByDeviceType(msg.getSourceDeviceType()),
                            JSON.toJSONString(new CacheMsgWrap(msg)));
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String clientId = NettyUtil.getClientId(ctx.channel());
            if (clientId != null) {
                channels.remove(clientId, ctx.channel());
            }
        }
    }

    private class CommandListener extends AbstractMessageListener {
        @Override
        protected void handleMessage(String topic, String jsonMsg) {
            IMsg msg = JSON.parseObject(jsonMsg, CacheMsgWrap.class).getMsg();
            Channel channel = channels.get(msg.getTargetDeviceId());
            if (channel == null) {
                LOGGER.warn("device {} is not connected here, drop msg {}", msg.getTargetDeviceId(), jsonMsg);
                return;
            }
            ByteBuffer buf = resolver.msgToBuf(msg);
            buf.flip();
            channel.writeAndFlush(Unpooled.wrappedBuffer(buf));
        }
    }
}

package com.vallerex.netty;

import io.netty.channel.Channel;

/**
 * 与解码服务器的当前连接
 */
public class SessionCache {
    private volatile Channel channel;

    public Channel getChannel() {
        return channel;
    }

    public void addChannel(Channel channel) {
        this.channel = channel;
    }

    /** 关闭并丢弃当前连接 */
    public void clearChannel() {
        Channel old = channel;
        channel = null;
        if (old != null) old.close();
    }
}

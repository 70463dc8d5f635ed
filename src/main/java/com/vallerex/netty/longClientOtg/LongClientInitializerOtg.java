package com.vallerex.netty.longClientOtg;

import com.vallerex.netty.code.MessageDecoder;
import com.vallerex.netty.code.MessageEncoder;
import com.vallerex.otgNfc.ReadCardApiOtg;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

public class LongClientInitializerOtg extends ChannelInitializer<SocketChannel> {
    private final ReadCardApiOtg readCardApiOtg;

    public LongClientInitializerOtg(ReadCardApiOtg readCardApiOtg) {
        this.readCardApiOtg = readCardApiOtg;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline pipeline = socketChannel.pipeline();
        pipeline.addLast("decoder", new MessageDecoder());
        pipeline.addLast("encoder", new MessageEncoder());
        pipeline.addLast("handler", new LongClientHandlerOtg(readCardApiOtg));
    }
}

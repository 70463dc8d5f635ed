/*
 * Builds the pipeline for each new connection in the order MessageDecoder, MessageEncoder, then a
 * new LongClientHandler, so inbound frames are decoded before the handler sees them and the
 * handler's writes are encoded. initChannel replaces the handler created in the constructor and
 * copies in the NfcB stored by setNFCB. setNFCB also updates whichever handler the field holds at
 * that moment.
 */
package com.vallerex.netty.longClient;

import android.content.Context;
import android.content.Intent;
import android.nfc.tech.NfcB;
import android.os.Handler;

import com.vallerex.netty.code.MessageDecoder;
import com.vallerex.netty.code.MessageEncoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

public class LongClientInitializer extends ChannelInitializer<SocketChannel> {
    public Handler nettyHandler;
    ReadCardApiNfc readCardApiNfc;


    public LongClientHandler longClientHandler;

    public Context mCtx;
    public Intent mIntent;

    public LongClientInitializer(ReadCardApiNfc readCardApiNfc) {


        this.readCardApiNfc = readCardApiNfc;
        longClientHandler = new LongClientHandler(this.readCardApiNfc);
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        // A fresh handler per channel matters because each handler's executor is shut down when
        // its channel goes inactive.
        longClientHandler = new LongClientHandler(readCardApiNfc);
        longClientHandler.setNFCB(nfcB);
        ChannelPipeline pipeline = socketChannel.pipeline();
        pipeline.addLast("decoder", new MessageDecoder());
        pipeline.addLast("encoder", new MessageEncoder());
        pipeline.addLast("handler", longClientHandler);
    }

    public NfcB nfcB;

    /*导出读卡时的nfc对象*/
    public void setNFCB(NfcB nfcB) {
        this.nfcB = nfcB;
        longClientHandler.setNFCB(nfcB);
    }

}

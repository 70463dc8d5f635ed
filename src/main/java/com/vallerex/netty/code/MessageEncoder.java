/*
 * Serializes outbound Message objects into the frame layout that MessageDecoder reads: one header
 * byte, a four-byte length, then the body. A Heartbeat is written as header 0x48 with its text in
 * UTF-8, and any other Message goes through Java serialization under header 0x46. When building
 * the body throws an IOException, the stack trace is printed and nothing is written for that
 * message.
 */
package com.vallerex.netty.code;

import com.vallerex.netty.entry.Heartbeat;
import com.vallerex.netty.entry.base.Message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 编码器
 */
public class MessageEncoder extends MessageToByteEncoder<Message> {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Message message, ByteBuf byteBuf) throws Exception {
        // Heartbeat is tested first because it is itself Serializable and would otherwise be sent
        // as an object frame.
        if (message instanceof Heartbeat){
            try {
                byte[] data = ((Heartbeat)message).getSbm().getBytes("UTF8");
                byteBuf.writeByte(0x48);
                byteBuf.writeInt(data.length);
                byteBuf.writeBytes(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else if (message instanceof Serializable) { //转化为字节数组发送
            try {
                Serializable object = message;
                byte[] data = ObjectToByte(object);
                byteBuf.writeByte(0x46);
                byteBuf.writeInt(data.length);
                byteBuf.writeBytes(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes one object with a fresh ObjectOutputStream, so each frame carries its own stream
     * header and MessageDecoder can read it on its own.
     */
    private byte[] ObjectToByte(Object obj) throws IOException {
        byte[] bytes;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream oo = new ObjectOutputStream(bo);
        oo.writeObject(obj);
        bytes = bo.toByteArray();
        bo.close();
        oo.close();
        return bytes;
    }

}

/*
 * Turns inbound bytes into messages. Each frame is one header byte, a four-byte big-endian length
 * and then the body: header 0x46 carries a Java-serialized object, and 0x48 carries a UTF-8
 * heartbeat string. decode waits until a whole frame is buffered. Object bodies are read through a
 * stream that only resolves classes that pass isAllowedClass.
 */
package com.vallerex.netty.code;

import com.vallerex.netty.entry.Heartbeat;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageDecoder extends ByteToMessageDecoder {

    private static final String ENTRY_PACKAGE = "com.vallerex.netty.entry.";

    private static final Set<String> ALLOWED_LANG_CLASSES = new HashSet<>(Arrays.asList(
            "java.lang.String", "java.lang.Boolean", "java.lang.Character", "java.lang.Number",
            "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double", "java.lang.Enum"));

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
        // Five bytes is the smallest frame header (1 + 4). With fewer, nothing is consumed, and
        // Netty calls decode again when more data arrives.
        if (byteBuf.readableBytes() < 5) {
            return;
        }

        // 标记开始位置，如果一次性没有读到一个完整的报，返回进行下一次读取
        byteBuf.markReaderIndex();

        // readUnsignedByte yields 0 to 255, so the sign of the byte does not affect the comparison
        // with 0x46 and 0x48.
        short header = byteBuf.readUnsignedByte();
        if (header != 0x46 && header != 0x48) {  /*  消息头 固定为F,心跳为H */
            byteBuf.resetReaderIndex();
            // CorruptedFrameException is passed by Netty to exceptionCaught further down the
            // pipeline, where LongClientHandler closes the channel.
            throw new CorruptedFrameException("Invalid magic number: " + header);
        }

        // Example: a 300-byte body needs 300 more readable bytes after these five. If only 200
        // have arrived, the reader index is rewound to the header, and the whole frame is parsed
        // again on a later call.
        int length = byteBuf.readInt(); /* 内容长度 */
        //数据包完整性判断
        if (byteBuf.readableBytes() < length) {
            byteBuf.resetReaderIndex(); //重置到标记位置
            return;
        }

        byte[] body = new byte[length];
        byteBuf.readBytes(body);

        if (header == 0x46){
            // Each complete frame adds exactly one object to the output list, which Netty forwards
            // to the next inbound handler.
            Object data = ByteToObject(body);
            list.add(data);
        }else if (header == 0x48){
            list.add(new Heartbeat(new String(body,"UTF-8")));
        }

    }


    /**
     * Drains every readable byte into a new array; decode does not call it.
     */
    public byte[] read(ByteBuf buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    /**
     * Deserializes one object from the body. resolveClass rejects any class that isAllowedClass
     * refuses and every dynamic proxy, and the resulting InvalidClassException propagates out of
     * decode.
     */
    private static Object ByteToObject(byte[] bytes) throws Exception {
        ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
        ObjectInputStream oi = new ObjectInputStream(bi) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isAllowedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in message body");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Proxy classes are not supported in message body");
            }
        };
        Object obj = oi.readObject();
        bi.close();
        oi.close();
        return obj;

    }

    /**
     * Array names are unwrapped first. For example, "[[Ljava.lang.String;" loses its two '[' and
     * then its "L...;" wrapper to become java.lang.String. "[B" passes because a single remaining
     * character is checked against the primitive type codes.
     */
    private static boolean isAllowedClass(String name) {
        int i = 0;
        while (i < name.length() && name.charAt(i) == '[') {
            i++;
        }
        if (i > 0) {
            String elem = name.substring(i);
            if (elem.length() == 1) {
                return "ZBCSIJFD".indexOf(elem.charAt(0)) >= 0;
            }
            if (elem.startsWith("L") && elem.endsWith(";")) {
                name = elem.substring(1, elem.length() - 1);
            } else {
                return false;
            }
        }
        // This is a prefix match, so subpackages pass too, which is what lets the base Message
        // class and nested enums such as Message$MTYPE and Info$DATATYPE through.
        return name.startsWith(ENTRY_PACKAGE) || ALLOWED_LANG_CLASSES.contains(name);
    }

}

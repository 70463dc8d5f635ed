/*
 * Stand-in for the ID-card decoding server (the real one can't be had). It speaks the reader code's
 * own protocol (com.vallerex.netty.code.MessageEncoder/Decoder, Info, Heartbeat, IdCard) on
 * 127.0.0.1:8222, the port that the app names; the host name that the app names is mapped to this
 * machine by a setting (stubs/hosts, jdk.net.hosts.file).
 * A card first sends its id (an Info of data type NULL). The server relays a fresh challenge to it
 * (FIRST); the card's answer, relayed back by the reader, must be its id followed by the challenge.
 * A card so answering that stands in the registry (stubs/idcards.json) gets its IdCard (FIFTH); any
 * other gets ERROR, on which the reader tries again and, after six tries, gives up.
 * Heart-beats are read and dropped; a "PING" is never sent.
 */
package com.meltavan.stubs.idcard;

import com.google.gson.Gson;
import com.vallerex.common.util.Codeutil;
import com.vallerex.netty.code.MessageDecoder;
import com.vallerex.netty.code.MessageEncoder;
import com.vallerex.netty.entry.IdCard;
import com.vallerex.netty.entry.Info;
import com.vallerex.netty.entry.base.Message;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.AttributeKey;

public class DecodingServer {
    public static final int PORT = 8222;
    private static final AttributeKey<byte[]> CARD = AttributeKey.valueOf("card");
    private static final AttributeKey<byte[]> CHALLENGE = AttributeKey.valueOf("challenge");
    private static final byte[] COMMAND = {(byte) 0xA0, 0x00, 0x01};
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Card> cards = new HashMap<>();
    private final NioEventLoopGroup group = new NioEventLoopGroup(2);
    private final Channel channel;

    /** One card of the registry: the tag id it sends (hex) and what is printed on it. */
    static class Card {
        String uid, id, name, sex, nation, birthday, address, issue, startDate, endDate, image;
    }

    public DecodingServer(int port, List<Card> registry) throws InterruptedException {
        for (Card card : registry) cards.put(card.uid.toUpperCase(), card);
        channel = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new MessageDecoder(), new MessageEncoder(), new Handler());
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
    }

    /** Starts it on 127.0.0.1:8222 with the registry of stubs/idcards.json (or "zhly.idcards"). */
    public static DecodingServer start() throws IOException, InterruptedException {
        return new DecodingServer(PORT, registry());
    }

    /** the cards of stubs/idcards.json (or the file that "zhly.idcards" names) */
    static List<Card> registry() throws IOException {
        String file = System.getProperty("zhly.idcards", "stubs/idcards.json");
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
            return Arrays.asList(new Gson().fromJson(in, Card[].class));
        }
    }

    public void stop() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }

    private Info reply(Info to, Info.DATATYPE type, byte[] data) {
        Info info = new Info(data, to.getSbm());
        info.setMsid(to.getMsid());
        info.setDataType(type);
        return info;
    }

    private class Handler extends SimpleChannelInboundHandler<Message> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Message msg) {
            if (!(msg instanceof Info)) return;
            Info info = (Info) msg;
            if (info.getDataType() == Info.DATATYPE.NULL) {
                // a card's first read: its id; relay a fresh challenge to it
                byte[] challenge = new byte[COMMAND.length + 8];
                System.arraycopy(COMMAND, 0, challenge, 0, COMMAND.length);
                byte[] nonce = new byte[8];
                random.nextBytes(nonce);
                System.arraycopy(nonce, 0, challenge, COMMAND.length, nonce.length);
                ctx.channel().attr(CARD).set(info.getData());
                ctx.channel().attr(CHALLENGE).set(challenge);
                ctx.writeAndFlush(reply(info, Info.DATATYPE.FIRST, challenge));
            } else if (info.getDataType() == Info.DATATYPE.FIRST) {
                ctx.writeAndFlush(answer(info, ctx.channel().attr(CARD).get(), ctx.channel().attr(CHALLENGE).getAndSet(null)));
            }
        }

        private Info answer(Info info, byte[] uid, byte[] challenge) {
            byte[] answer = info.getData();
            Card card = uid == null ? null : cards.get(Codeutil.bytesToHexString(uid));
            boolean proved = card != null && challenge != null && answer != null && answer.length == uid.length + challenge.length
                    && Arrays.equals(Arrays.copyOf(answer, uid.length), uid)
                    && Arrays.equals(Arrays.copyOfRange(answer, uid.length, answer.length), challenge);
            if (!proved) return reply(info, Info.DATATYPE.ERROR, new byte[]{0});
            IdCard idCard = new IdCard();
            idCard.setId(card.id);
            idCard.setName(card.name);
            idCard.setSex(card.sex);
            idCard.setNation(card.nation);
            idCard.setBirthday(card.birthday);
            idCard.setAddress(card.address);
            idCard.setIssue(card.issue);
            idCard.setStartDate(card.startDate);
            idCard.setEndDate(card.endDate);
            idCard.setImage(Base64.getDecoder().decode(card.image));
            Info done = reply(info, Info.DATATYPE.FIFTH, new byte[]{1});
            done.setSuccess(true);
            done.setMsg("SUCCESS");
            done.setIdCard(idCard);
            return done;
        }
    }
}

/*
 * Handles decoded messages from the card-reading server on one long-lived connection and drives a
 * local NfcB card session from them. channelRead0 hands each message to a single-thread executor,
 * so messages run one at a time in arrival order, away from the Netty event loop. Heartbeat PINGs
 * are answered with OK, FIRST data goes to the card through zrgknfc, FIFTH finishes with the ID
 * card result and photo, and ERROR triggers a retry. Progress, success and failure are reported as
 * android.os.Message objects sent to readCardApiNfc.hHandler. Card data is ignored until setNFCB
 * supplies an NfcB.
 */
package com.vallerex.netty.longClient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.util.Log;

import com.vallerex.common.Constants_info;
import com.vallerex.common.util.Codeutil;
import com.vallerex.common.util.LogUtil;
import com.vallerex.netty.entry.Heartbeat;
import com.vallerex.netty.entry.IdCard;
import com.vallerex.netty.entry.Info;
import com.vallerex.netty.entry.base.Message;
import com.vallerex.zrgknfc;
import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LongClientHandler extends SimpleChannelInboundHandler<Message> {
    /**
     * Shared reader state, which supplies the UI handler, the context, the last-data cache, the
     * session channel, the loop-read control and the photo field.
     */
    ReadCardApiNfc readCardApiNfc;
    private final String nfctag = "nfctag";//nfc日志

    /**
     * These are the what codes for hHandler messages. READ_STATE carries the step count or server
     * text in obj, READ_FAIL carries a failure text, and READ_SUCCESS carries a Bundle holding the
     * Info under the key "Message".
     */
    private static final int READ_STATE = 1;
    private static final int READ_FAIL = 0x00000002;
    private static final int READ_SUCCESS = 3;

    public NfcB nfcB;
    public Context mCtx;
    public Intent mIntent;

    public LongClientHandler(ReadCardApiNfc readCardApiNfc) {
        this.readCardApiNfc = readCardApiNfc;
        mCtx = readCardApiNfc.mCtx;
    }

    /**
     * Formats an epoch millisecond value as a 12-hour clock time with minutes, seconds and
     * milliseconds; the date part is dropped.
     */
    public String changeData(long millisecond) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh时m分ss秒SSS毫秒");
        String s = sdf.format(millisecond);
        return s;
    }

    /**
     * iSign counts the card exchanges that succeeded in the current read. It is reset on FIFTH and
     * when retries give up, and HandReReadCard compares it against six.
     */
    public int iSign = 0, iRepCount = 0;
    private boolean isReSend = true;
    private boolean isOpenLog = false;

    /*睡眠*/
    private void delay(int count) {
        try {
            Thread.currentThread();
            // Blocks the calling thread for count milliseconds. An interrupt is printed and
            // swallowed, which leaves the thread's interrupt flag cleared.
            Thread.sleep(count);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one server data packet to the card and reports progress. The packet is skipped when no
     * NfcB is set, when its first three bytes match one of three fixed prefixes, or when the rest
     * of it repeats the previous packet. Otherwise it goes to zrgknfc.ZrgkCard1SK96J0UG, and the
     * result code is mapped to ret, where 1 counts as a step and 0 does not.
     */
    private void HandleFileData(Info info) throws IOException {
        int ret = 0;
        if (nfcB == null) return;
        try {
            byte[] msg = info.getData();
            // The hex string has two characters per byte, so substring(0, 6) compares the first
            // three bytes. A body shorter than three bytes makes substring throw, and the catch
            // below reports that as a read failure.
            String str = Codeutil.bytesToHexString(msg);
            if (str.substring(0, 6).equals("D0F095")) {
                return;
            }else if (str.substring(0, 6).equals("813277")) {
            return;
           }
            //数据异常处理
            else if (str.substring(0, 6).equals("BBEE08")) {
                String tmp = "ERR:->Data error," + str;
                LogUtil.logToFile(tmp);
                return;
            }

            // strLastData holds the hex after the first three bytes of the last accepted packet,
            // so an identical repeat is dropped. For example, receiving the same 10-byte packet
            // twice forwards only the first. A packet of exactly three bytes skips this check.
            if (str.length() > 6) {
                if (readCardApiNfc.strLastData.equals("")) {
                    readCardApiNfc.strLastData = str.substring(6);
                } else if (readCardApiNfc.strLastData.equals(str.substring(6))) {
                    return;
                } else {
                    readCardApiNfc.strLastData = str.substring(6);
                }
            }
            String strTmp = "Rec->iSign:" + Integer.toString(iSign) + " " + str;
            LogUtil.logToFile(strTmp);

            // Only packets longer than four bytes reach the card. Shorter ones fall through with
            // ret still 0, so no progress is reported for them.
            if (msg.length > 4) {
                if(!nfcB.isConnected()){//未连接，则重新连接
                    nfcB.connect();
                }

                Log.e("xxxxxxxx",Codeutil.bytesToHexString(info.getData()));
                ret = zrgknfc.ZrgkCard1SK96J0UG(mCtx, nfcB, readCardApiNfc.sessionCache.getChannel(), info, msg);
                Log.i("lbw","===re:"+ret);
                // Codes 0 and -3 count as a completed step. Codes -1, -2 and -4 send a failure
                // message, and -1 also closes the tag. Any other code is treated as no progress
                // without a message.
                switch (ret) {
                    case 0:
                        ret = 1;
                        break;
                    case -4:
                        ret = 0;
                        readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                        break;
                    case -1:
                        ret = 0;
                        readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "卡片提前被移除"));
                        nfcB.close();

                        break;
                    case -2:
                        ret = 0;
                        readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                        break;
                    case -3:
                        ret = 1;
                        break;
                    default:
                        ret = 0;
                        break;
                }
            }

        } catch (Exception e2) {
            // Any exception in the exchange, including an IOException from connect or close, is
            // reported here as a read failure instead of reaching channelRead0.
            readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
            e2.printStackTrace();
            LogUtil.logToFile("ERR->: channelRead0: " + e2.getMessage() + e2.getLocalizedMessage() + e2.getCause());
            ret = 0;
        }

        // Each counted step increments iSign and sends it as text in a READ_STATE message; for
        // example, the third counted packet sends "3".
        if (readCardApiNfc.hHandler != null && ret != 0) {
            ++iSign;
            readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_READING, 0, "" + iSign));
        }
    }

    /**
     * Handles a server ERROR. While fewer than six steps have succeeded, it closes the tag and
     * restarts loop reading. From six on, it gives up, resets iSign and reports a failure. Nothing
     * happens when hHandler is null.
     */
    public void HandReReadCard(Info info) throws IOException {
        if (readCardApiNfc.hHandler != null) {
            if (iSign < 6) {
                if (this.nfcB != null) {
                    this.nfcB.close();
                }
                readCardApiNfc.setLoopRead(true);
                readCardApiNfc.loopRead();//再次开始循环读卡
                String tmp = "Rep->iSign:" + Integer.toString(iSign) + " ERR:Began to try again..";
                LogUtil.logToFile(tmp);
            } else {
                // This branch needs nfcB to be set. A null nfcB throws here, and channelRead0's
                // catch reports it as a read failure.
                this.nfcB.close();
                iSign = 0;
                readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "刷卡失败,请重新放置身份证!"));
            }
    }
    }

    /**
     * Each handler has one worker thread, so messages run strictly in order. After channelInactive
     * shuts it down, further submissions are rejected by the executor.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void channelRead0(final ChannelHandlerContext ctx, final Message msg) throws Exception {

        // Moving the work here keeps the blocking card I/O and sleeps off the event loop. Netty
        // queues writeAndFlush calls made from other threads onto the event loop, so the heartbeat
        // reply can be sent from this thread.
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    //心跳类型
                    if (msg.getType().equals(Message.MTYPE.HEARTBEAT)) {
                        LogUtil.logToFile("Message.MTYPE.HEARTBEAT");
                        Heartbeat ping = (Heartbeat) msg;
                        // The same Heartbeat object is reused for the reply, with its text changed
                        // from PING to OK; heartbeats with any other text get no reply.
                        if (ping.getSbm().equals("PING")) {
                            LogUtil.logToFile("Constants_netty.PING");
                            ping.setSbm("OK");
                            ctx.writeAndFlush(ping);
                        }
                    }
                    //获取实时发卡
                    else if (msg.getType().equals(Message.MTYPE.INFO)) {

                        LogUtil.logToFile("Message.MTYPE.INFO");
                        // Records on the shared reader object the time the last INFO message
                        // arrived.
                        readCardApiNfc.longstarttime = System.currentTimeMillis();


                        Info info = (Info) msg;

                        if (info.getDataType().equals(Info.DATATYPE.FIRST)){
                            LogUtil.logToFile("Info.DATATYPE.FIRST");
                            try {
                                HandleFileData(info);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else if (info.getDataType().equals(Info.DATATYPE.FIFTH)){
                            LogUtil.logToFile("Info.DATATYPE.FIFTH");
                            // FIFTH ends a read. The counters reset, the card's DN and UID from
                            // zrgknfc are stored on the Info as hex, and the Info is bundled for
                            // the success message.
                            iRepCount = 0;
                            iSign = 0;
                            info.setCurrentDN(Codeutil.bytesToHexString(zrgknfc.ZrgkCardOH53XC23()));
                            info.setCurrentUid(Codeutil.bytesToHexString(zrgknfc.ZrgkCardO653GC53()));

                            Bundle b = new Bundle();
                            b.putSerializable("Message", info);
                            android.os.Message m = new android.os.Message();
                            m.what = READ_SUCCESS;
                            m.arg1 = Constants_info.READCARD_SUCCESS;
                            m.setData(b);

                            final IdCard idCard = info.getIdCard();
                            try {
                                // The photo decoder takes the first 1024 bytes of the card image.
                                // A shorter image or a null idCard throws and jumps to the catch,
                                // which leaves the tag open, but the success message is still sent
                                // without a photo.
                                byte buf[] = new byte[1024];
                                for (int i = 0; i < 1024; i++) {
                                    buf[i] = idCard.getImage()[i];
                                }
                                byte imageData[] = new byte[WLTService.imgLength];
                                // Only a return of 1 from wlt2Bmp produces a Bitmap, which is
                                // stored on both the reader and the IdCard.
                                int ret = WLTService.wlt2Bmp(buf, imageData);
                                if (ret == 1) {
                                    Bitmap bitmap = IDPhotoHelper.Bgr2Bitmap(imageData);
                                    readCardApiNfc.bmp = bitmap;
                                    idCard.setPhoto(bitmap);
                                }
                                LogUtil.logToFile("<Server Read Card Finish!>\n\n");
                                nfcB.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.logToFile("err:" + e.getMessage());
                            }

                            // With no handler the result is only logged, and the read ends
                            // silently for the UI.
                            if (readCardApiNfc.hHandler != null)
                                readCardApiNfc.hHandler.sendMessage(m);
                            else
                                LogUtil.logToFile("handler null\n\n");
                        }
                        else if (info.getDataType().equals(Info.DATATYPE.ERROR)){/*如果服务器返回ERR继续循环采集数据*/
                            LogUtil.logToFile("Info.DATATYPE.ERROR");
                            try {
                                HandReReadCard(info);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Any other data type forwards the server's msg text as a progress
                            // update.
                            if (readCardApiNfc.hHandler != null)
                                readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_READING, 0, info.getMsg()));
                        }
                    } else {
                        // Any type other than HEARTBEAT and INFO is cast to Info to get its msg. A
                        // different subclass throws ClassCastException, and the catch below
                        // reports that as a failure.
                        if (readCardApiNfc.hHandler != null) {
                            Info info = (Info) msg;
                            readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_READING, 0, info.getMsg()));
                        }
                    }
                }catch (Exception e) {
                    if (readCardApiNfc.hHandler != null)
                        readCardApiNfc.hHandler.sendMessage(readCardApiNfc.hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Converts a buffer of 3-byte pixels into a 102×126 RGB_565 bitmap. It reads triples backwards
     * from the end of the buffer and fills pixels left to right, top to bottom. In each triple the
     * last byte becomes red, the middle green and the first blue. For example, bytes 0x10, 0x20,
     * 0x30 at the end give pixel (0,0) the value 0x102030.
     */
    public Bitmap Bgr2Bitmap(final byte[] buf)
    {
        int wide = 102;
        int height = 126;
        int end_value = 0;
        Bitmap rgb_Bitmap = Bitmap.createBitmap(wide, height, Bitmap.Config.RGB_565);
        int R = 0, G = 0, B = 0;
        int i = 0;
        int x = 0, y = 0;

        i = buf.length - 1;
        end_value = 3;
        int a;
        while( i >= end_value ) {
            // 从缓冲区末尾倒序读取
            R = (buf[i] & 0xff);

            a = buf[i - 1] << 8;
            G = ( a & 0xff00);

            a = buf[i - 2] << 16;
            B = a & 0xff0000;
            i -= 3;

            int rgb = R + G + B;
            // 每行102个像素
            ++x;
            rgb_Bitmap.setPixel(x - 1, y, rgb);
            // 读到每行结尾则换到下一行
            if( x == wide ) {
                x  = 0;
                ++y;
            }
        }
        return rgb_Bitmap;
    }

    /*导出读卡时的nfc对象*/
    public void setNFCB(NfcB nfcB) {
        this.nfcB = nfcB;
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Shutting down still lets queued messages finish, but this handler's executor takes no
        // work after the connection closes.
        singleThreadExecutor.shutdown();
    }


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {

    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Every pipeline exception, including a bad frame header from MessageDecoder, is logged
        // and closes the channel, which then triggers channelInactive.
        Log.d(nfctag, cause.getMessage());
        ctx.channel().close();

    }
}

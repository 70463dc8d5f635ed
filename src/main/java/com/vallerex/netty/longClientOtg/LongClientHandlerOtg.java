/*
 * Processes messages arriving on the card server's Netty channel for the OTG reader. Each message
 * is handed to one background thread, so messages are handled one at a time in arrival order, and
 * slow work such as photo decoding stays off the Netty event loop. Heartbeat pings get an OK reply
 * on the same channel. Info messages either pass reader data on to zrgknfcotg, or end a read by
 * posting a success or failure message to the Handler owned by ReadCardApiOtg, whose callback then
 * clears its reading flag.
 */
package com.vallerex.netty.longClientOtg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.vallerex.common.Constants_info;
import com.vallerex.common.util.Codeutil;
import com.vallerex.common.util.LogUtil;
import com.vallerex.netty.entry.Heartbeat;
import com.vallerex.netty.entry.IdCard;
import com.vallerex.netty.entry.Info;
import com.vallerex.netty.entry.base.Message;
import com.vallerex.otgNfc.ReadCardApiOtg;
import com.vallerex.zrgknfcotg;
import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自定义处理handler
 */
public class LongClientHandlerOtg extends SimpleChannelInboundHandler<Message> {
    /**
     * These what codes must match the ones in ReadCardApiOtg, because its Handler callback
     * switches on them.
     */
    private  final  static int READ_STATE = 1;
    private  final  static int READ_FAIL = 2;
    private  final  static int READ_SUCCESS = 3;
    ReadCardApiOtg readCardApiOtg;

    public LongClientHandlerOtg(ReadCardApiOtg readCardApiOtg) {
        this.readCardApiOtg = readCardApiOtg;
        // The Handler comes from the reader API, so each result posted here is handled on that
        // Handler's thread by its callback.
        handler = readCardApiOtg.getHandler();
    }

    Handler handler;

    /**
     * One worker thread serializes all message handling; it is shut down in channelInactive.
     */
    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, final Message msg) throws Exception {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception in the branches below, including a failed cast or a null
                    // value, lands in the outer catch and is reported as a read failure.
                    if (msg.getType().equals(Message.MTYPE.HEARTBEAT)) {
                        LogUtil.logToFile("===Message.MTYPE.HEARTBEAT");
                        Heartbeat heartbeat = (Heartbeat) msg;
                        // Only a PING is answered, by changing the same object's value to OK and
                        // writing it back; other heartbeat values are ignored.
                        if (heartbeat.getSbm().equals("PING")) {
                            heartbeat.setSbm("OK");
                            channelHandlerContext.writeAndFlush(heartbeat);
                        }
                    } else if (msg.getType().equals(Message.MTYPE.INFO)) {
                        LogUtil.logToFile("===Message.MTYPE.INFO");
                        final Info info = (Info) msg;
                        if (info.getDataType().equals(Info.DATATYPE.FIRST)) {
                            LogUtil.logToFile("===Info.DATATYPE.FIRST");
                            byte[] data = info.getData();
                            final String cmd = Codeutil.bytesToHexString(data);
                            try {
                                // The check is on the hex text of the whole payload. When it
                                // matches, data is replaced by Codeutil.subBytes(data, 4,
                                // data.length - 4); otherwise the raw bytes are passed on
                                // unchanged. If this step throws, data keeps its original bytes.
                                if (cmd.startsWith("BBCC02CCBB")) {
                                    data = Codeutil.subBytes(data, 4, data.length - 4);
                                    LogUtil.logToFile("netty receive type first2 " + Codeutil.bytesToHexString(data));
                                } else {
                                    LogUtil.logToFile("netty receive type first " + cmd);
                                }
                            }catch (Exception e){
                                LogUtil.logToFile("===Info.DATATYPE.FIRST+ERROR" + e.getMessage());

                                e.printStackTrace();
                            }

                            // Reader-bound data goes to zrgknfcotg together with the API and its
                            // USB device. No Handler message is sent here, so the reading flag in
                            // ReadCardApiOtg stays set.
                            zrgknfcotg.handleReceiveInfo(readCardApiOtg, readCardApiOtg.getUsbHidDevice(), info, data);
                        } else if (info.getDataType().equals(Info.DATATYPE.FIFTH)) {//读卡成功
                            LogUtil.logToFile("===Info.DATATYPE.FIFTH");

                            final IdCard idCard = info.getIdCard();
                            idCard.setName(idCard.getName().trim());
                            // Only the first 1024 bytes of the card image are copied; a shorter
                            // image throws and is reported through the outer catch.
                            byte[] image = new byte[1024];
                            for(int i=0;i<1024;i++){
                                image[i]=idCard.getImage()[i];
                            }
                            byte[] bmp = new byte[WLTService.imgLength];
                            int ret = WLTService.wlt2Bmp(image, bmp);
                            // Only a return of 1 counts as a decoded photo. The arg2 of 0 marks
                            // the result as an ID card, so the Handler callback calls
                            // onReadCardSuccess.
                            if(ret == 1) {
                                Bitmap bm = IDPhotoHelper.Bgr2Bitmap(bmp);
                                idCard.setPhoto(bm);
                                handler.sendMessage(handler.obtainMessage(READ_SUCCESS, Constants_info.READCARD_SUCCESS, 0, idCard));
                            }else{
                                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败k!=1"));
                            }
                        } else if (info.getDataType().equals(Info.DATATYPE.ERROR)) {
                            LogUtil.logToFile("===Info.DATATYPE.ERROR");

                            LogUtil.logToFile("netty receive type err " + Codeutil.bytesToHexString(((Info) msg).getData()));

                            handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));

                        } else {
                            // Any other data type is also reported as a failure, with its own
                            // message text.
                            LogUtil.logToFile("===Info未知错误");
                            handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "NFC服务已过期"));
                            Log.i("lbw", "===netty receive type unknow1 " + info.getMsg());
                        }
                    } else {
                        // Messages of other types are only logged and nothing is posted, so
                        // ReadCardApiOtg stays in its reading state until its local timeout resets
                        // it.
                        LogUtil.logToFile("===未知错误");
                        Log.i("lbw", "===netty receive type unknow2 ");

                    }
                }catch(Exception e){
                    LogUtil.logToFile("===报错了"+e.getMessage());
                    handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败ERROR"));
                    e.printStackTrace();
                }
            }
        });


    }



    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // This stops the worker once the channel goes inactive. Tasks already queued still run,
        // but any later execute call on this executor is rejected.
        singleThreadExecutor.shutdown();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }
}

/*
 * Drives an OTG NFC card reader that works together with a remote card server over Netty. The
 * constructor starts initialization on a pool thread: it probes the server with a plain socket,
 * retrying every 5 seconds, then opens the Netty channel, opens the USB HID device and starts a
 * 10-second heartbeat loop. Once the device is connected, a polling loop starts one read at a time
 * and times out stalled reads. Results come back as Handler messages, posted both here and by
 * LongClientHandlerOtg, and the Handler callback resets the reading flags and notifies the
 * ReadCardListener. stopRead ends the loops and releases the channel and the device.
 */
package com.vallerex.otgNfc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.vallerex.common.Constants_info;
import com.vallerex.common.Constants_netty;
import com.vallerex.common.listener.ReadCardListener;
import com.vallerex.common.util.Codeutil;
import com.vallerex.common.util.DeviceIdUtils;
import com.vallerex.common.util.LogUtil;
import com.vallerex.netty.SessionCache;
import com.vallerex.netty.entry.Heartbeat;
import com.vallerex.netty.entry.IdCard;
import com.vallerex.netty.entry.Info;
import com.vallerex.netty.longClientOtg.LongClientInitializerOtg;
import com.vallerex.usbsam.UsbDevice;
import com.vallerex.zrgknfcotg;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReadCardApiOtg {
    private String serverIp;
    private int serverPort;
    private Context context;
    /**
     * Passed to zrgknfcotg.getDnCode on each read.
     */
    private boolean loopReadFlag;
    /**
     * True from the start of a read task until the Handler callback or the local timeout clears
     * it; the poll loop starts a new read only while it is false.
     */
    private boolean isReadingCard;
    private boolean isIcCard;
    /**
     * Keeps both the heartbeat loop and the read poll loop running; stopRead clears it.
     */
    private boolean sendHeart = true;
    private boolean isVoiceOpen;
    /**
     * Allows initStart to retry after a failure; stopRead clears it.
     */
    private boolean isNextConnect = true;
    private ReadCardListener readCardListener;
    private LongClientInitializerOtg longClientInitializerOtg;
    private  final  static int READ_STATE = 1;
    private  final  static int READ_FAIL = 2;
    private  final  static int READ_SUCCESS = 3;
    /**
     * Guards readCard so that only one poll loop is started.
     */
    private  boolean readCardThreadIsRunning = false;
    /**
     * Cached pool that runs initialization, the poll loop, each read task and the final device
     * close.
     */
    private ExecutorService readThreadExecutor;
    private ExecutorService heartThreadExecutor = Executors.newSingleThreadExecutor();
    private UsbHidDevice usbHidDevice;
    private boolean deviceInited;
    /**
     * Last non-null result of getDnCode; the Handler's success path passes it back to zrgknfcotg
     * and derives the current DN from it.
     */
    private byte[] lastDnCode;
    /**
     * Holds the current Netty channel, shared by the connect, heartbeat, read and shutdown code.
     */
    private SessionCache sessionCache;
    private NioEventLoopGroup group;
    /**
     * Counts 200 ms poll ticks while a read is pending; it is reset by each new read and by the
     * Handler callback.
     */
    private long readingCount;

    /**
     * 连接服务器的socket
     *
     * @return boolean
     */
    private boolean connected() {
        boolean connected;
        // Plain TCP probe with a 5000 ms connect timeout. The socket is always closed, so the
        // result only tells whether the server accepted a connection.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(serverIp, serverPort), 5000);
            connected = socket.isConnected();
        } catch (Exception e) {
            connected = false;
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return connected;
    }

    public void setIsIcCard(boolean isIcCard){
        this.isIcCard = isIcCard;
    }

    public ReadCardApiOtg(Context context, String serverIp, int serverPort, String companyId, ReadCardListener readCardListener) {
        this.context = context;
        this.readCardListener = readCardListener;
        readThreadExecutor = Executors.newCachedThreadPool();
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        // The company id goes into a static field of Constants_netty, so it is shared by all
        // instances.
        Constants_netty.COMPANY_ID = companyId;
        sessionCache = new SessionCache();
        // The handler field initializer has already run before this constructor body, so init can
        // post messages to it.
        init();
    }
    /**
     * 设置读卡loop标记
     *
     * @param flag boolean
     */
    public void setLoopReadFlag(boolean flag) {
        this.loopReadFlag = flag;
    }

    /**
     * 设置实时保存日志文件标志
     *
     * @param flag boolean
     */
    public void setSaveLogFileFlag(boolean flag) {
        LogUtil.saveFile = flag;
    }

    /**
     * 设置声音播放标记
     *
     * @param isVoice boolean
     */
    public void setVoiceOpen(boolean isVoice) {
        isVoiceOpen = isVoice;
    }

    /**
     * 初始化
     */
    private void init() {
        // Nothing is started once closeDevice has shut the pool down.
        if (!readThreadExecutor.isShutdown()) {
            readThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    initStart();
                }
            });
        }
    }

    private void initStart() {
        try {
            // Connection, device setup and heartbeat run in this order, and only after the probe
            // succeeds. On a failed probe the listener is told init failed, and the method calls
            // itself again 5 seconds later, until stopRead clears isNextConnect.
            if (connected()) {
                initConnect();
                initDevice();
                startHeartThread();
            } else {
                handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
                SystemClock.sleep(5000);
                if (isNextConnect) {
                    initStart();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("lbw","===err:" + e.getMessage());
            handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
            // Same retry as the probe-failure path, here for an exception thrown while connecting
            // or opening the device.
            SystemClock.sleep(5000);
            if (isNextConnect) {
                initStart();
            }
        }

    }
    /**
     * 连接服务器
     *
     * @throws InterruptedException 异常
     */
    private void initConnect() throws InterruptedException {
        //连接为空,或关闭,则重新连接
        if (sessionCache.getChannel() == null || (!sessionCache.getChannel().isActive())) {
            // An old event loop group is shut down before a new one is built, so each reconnect
            // leaves only one group running.
            if (group != null) group.shutdownGracefully();
            group = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            longClientInitializerOtg = new LongClientInitializerOtg(this);
            bootstrap.group(group).channel(NioSocketChannel.class).handler(longClientInitializerOtg);
            // sync blocks the calling pool thread until the TCP connect finishes and throws if it
            // fails. The first frame sent is a heartbeat carrying the device serial.
            Channel channel = bootstrap.connect(serverIp, serverPort).sync().channel();
            channel.writeAndFlush(new Heartbeat(getImei(context)));
            sessionCache.addChannel(channel);
        }
    }
    /**
     * 查询otg设备
     *
     * @return boolean
     */
    public boolean findOtgDevice() {
        // Uses the same vendor and product IDs as initDevice; a change to one must be made to
        // both.
        return UsbDevice.factory(context, 0xc216, 0x0102) != null;
    }
    /**
     * 初始化读卡器
     */
    private void initDevice() {
        // Only a successful connect callback sets deviceInited, so an open that fails leaves it
        // false.
        if(deviceInited){
            return;
        }
        usbHidDevice = UsbHidDevice.factory(context, 0xc216, 0x0102);
        // If no device is found, nothing is reported to the listener.
        if (usbHidDevice != null) {
            //注册监听广播
            usbHidDevice.regReceiver(context);
            usbHidDevice.open(context, new OnUsbDeviceListener() {
                @Override
                public void onUsbHidDeviceConnected(final UsbHidDevice mInstance) {
                    Log.i("lbw","===read onUsbHidDeviceConnected");
                    deviceInited = true;
                    handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_SUCCESS, 0, "初始化成功"));
                    // Reading starts only after the device reports connected; readCard ignores
                    // repeat calls.
                    readCard();
                }

                @Override
                public void onUsbHidDeviceConnectFailed(UsbHidDevice mInstance) {
                    handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
                }
            });
        }
    }

    /***
     *  开启发送心跳包线程
     */
    private void startHeartThread() {
        heartThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends one heartbeat every 10 seconds on whatever channel is current and skips
                // while it is null. The loop ends at its next check after stopRead clears
                // sendHeart.
                while (sendHeart) {
                    try {
                        if (sessionCache.getChannel() != null) {
                            sessionCache.getChannel().writeAndFlush(new Heartbeat(getImei(context)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SystemClock.sleep(10*1000);
                }
            }
        });
    }


    /**
     * 读卡,轮询
     */
    public void readCard() {
        // Only the first call starts the poll loop. The flag is never cleared here, so later calls
        // return at once.
        if(readCardThreadIsRunning){
            return;
        }
        readCardThreadIsRunning = true;
        readThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (sendHeart) {
                    try {
                        // Each 200 ms tick either starts a read task, when none is pending, or
                        // counts toward the local timeout.
                        if (!isReadingCard) {
                            readThreadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Resetting the count and setting the flag first makes the
                                        // poll loop count this read's ticks from zero.
                                        readingCount = 0;
                                        isReadingCard = true;
                                        initConnect(); // again after a local timeout closed the channel

                                        // In IC mode the card id is taken with
                                        // Codeutil.subBytes(cidByte, 4, 4) and posted with arg2 1,
                                        // so the Handler calls onReadIcCardSuccess. The DN read
                                        // below still runs afterwards.
                                        if(isIcCard){
                                            byte[] cidByte = zrgknfcotg.getIcCardId(usbHidDevice);
                                            if(cidByte!=null){
                                                String cid = Codeutil.bytesToHexString(Codeutil.subBytes(cidByte,4,4));
                                                handler.sendMessage(handler.obtainMessage(READ_SUCCESS,101, 1,cid));
                                            }
                                        }

                                        byte[] fu = zrgknfcotg.getDnCode(ReadCardApiOtg.this, usbHidDevice, loopReadFlag);
                                        // A non-null DN code is kept for the success path and only
                                        // reported as reading; the read flag stays set until a
                                        // result arrives through LongClientHandlerOtg. A null code
                                        // is reported with arg1 113, which makes the Handler clear
                                        // the flag.
                                        if (fu != null) {
                                            handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_READING, 0, "读卡中"));
                                            lastDnCode = fu;
                                        }else{
                                            handler.sendMessage(handler.obtainMessage(READ_STATE, 113, 0, "网络错误"));
                                        }

                                    } catch (Exception e) {
                                        handler.sendMessage(handler.obtainMessage(READ_STATE, 113, 0, "未知错误"));
                                        e.printStackTrace();

                                    }
                                }
                            });
                        } else {
                            readingCount++;
                            // With 200 ms sleeps, 15 ticks is about 3 seconds without a result.
                            // Closing the channel makes the next read task reconnect in
                            // initConnect. If the channel is null, close throws after the flags
                            // are already reset, and the catch below reports 113 instead.
                            if(readingCount>=15){
                                readingCount = 0;
                                isReadingCard = false;
                                sessionCache.getChannel().close();
                                handler.sendMessage(handler.obtainMessage(READ_STATE, 113, 0, "未知错误"));
                                Log.i("lbw","netty local timeout");
                            }
                        }
                        SystemClock.sleep(200);
                    } catch (Exception e) {
                        // Any error in a tick is reported with arg1 113, and the loop keeps going.
                        if(handler!=null)
                            handler.sendMessage(handler.obtainMessage(READ_STATE, 113, 0, "未知错误"));
                        Log.i("lbw","Readcad Err :"+e.toString());
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    private void sendInfo(Info in, byte[] data) {

        if (sessionCache.getChannel() != null) {
            if (in != null) {
                in.setData(data);
                sessionCache.getChannel().writeAndFlush(in);
            } else {
                sessionCache.getChannel().writeAndFlush(new Info(data, getImei(context)));
            }
            LogUtil.logToFile("netty send:"+Codeutil.bytesToHexString(data));
        } else {
            Log.i("lbw","===netty send: channel null");
        }
    }

    private   void closeDevice() {
      // Pending Handler messages are dropped first, so no queued result reaches the listener after
      // closing.
      handler.removeCallbacksAndMessages(null);
        sessionCache.clearChannel();
        // The USB close and the pool shutdown run as a last task on the read pool. Tasks already
        // submitted still run, while later execute calls are rejected.
        readThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (usbHidDevice != null) {
                    usbHidDevice.close(context);
                }
                readThreadExecutor.shutdown();
            }
        });
    }

    public void stopRead() {

        // Clearing these flags ends the heartbeat loop, the poll loop and the init retries at
        // their next check. It does not interrupt a sleep or a blocking call.
        sendHeart = false;
        isNextConnect = false;
        closeDevice();
        sessionCache.clearChannel();
        handler.removeCallbacksAndMessages(null);
        // Shuts down the Netty event loop group created by initConnect.
        if (group != null) group.shutdownGracefully();
    }

    /**
     * 获取设备串号
     *
     * @return String
     */
    private String getImei(Context context) {
        // The serial number is the identity sent in each Heartbeat and in the Info built for a
        // successful ID card read.
        return DeviceIdUtils.getSerialNumber(context);
    }

    /**
     * 获取mac地址
     *
     * @return String
     */

    private String getNetMac() {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return null;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    public UsbHidDevice getUsbHidDevice(){
        return this.usbHidDevice;
    }

    /**
     * LongClientHandlerOtg posts its results through this Handler.
     */
    public Handler getHandler(){
        return  this.handler;
    }

    /**
     * Created with the Looper of the thread that constructs this object, so construction must
     * happen on a thread that has a Looper, such as the main thread. All listener callbacks run on
     * that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Returns false in every case, so the Handler's own handleMessage is also called
                // after this.
                switch (msg.what) {
                    case READ_STATE:
                        // An arg1 of 113 marks a failed or timed-out read; only then are the
                        // reading flags cleared before the listener is told.
                        if(msg.arg1 == 113){
                            readingCount = 0;
                            isReadingCard = false;
                        }
                        readCardListener.onReadCardStateChanged(Constants_info.TYPE_OTGNFC, msg.arg1, (String) msg.obj);
                        break;
                    case READ_SUCCESS:
                        //卡类型0身份证，1IC卡
                        if(msg.arg2 == 0){
                            readingCount = 0;
                            isReadingCard = false;
                            zrgknfcotg.setLastDnCode(lastDnCode);
                            Info tmp = new Info(new byte[1],getImei(context));
                            // The stored DN code is handed back to zrgknfcotg, and
                            // Codeutil.subBytes(lastDnCode, 2, 16) becomes the current DN, in hex,
                            // on a new Info with a one-byte payload that goes to the listener with
                            // the card.
                            tmp.setCurrentDN(Codeutil.bytesToHexString(Codeutil.subBytes(lastDnCode,2,16)));
                            byte[] uid = zrgknfcotg.getUid();
                            if(uid!=null){
                                // The uid is added only when zrgknfcotg returns one.
                                tmp.setCurrentUid(Codeutil.bytesToHexString(Codeutil.subBytes(uid,2,8)));
                            }
                            if(isVoiceOpen){
                                zrgknfcotg.openVoice(usbHidDevice);
                            }
                            readCardListener.onReadCardSuccess(Constants_info.TYPE_OTGNFC, (IdCard) msg.obj,tmp);
                        }else{
                            String cardId = (String) msg.obj;
                            if(isVoiceOpen){
                                zrgknfcotg.openVoice(usbHidDevice);
                            }
                            readCardListener.onReadIcCardSuccess(Constants_info.TYPE_OTGNFC, cardId);
                        }
                        break;
                    case READ_FAIL:
                        // A failure always clears the reading flags, whatever arg1 is, then picks
                        // the ID card or IC card callback by arg2.
                        readingCount = 0;
                        isReadingCard = false;
                        //卡类型0身份证，1IC卡
                        if(msg.arg2 == 0){
                            readCardListener.onReadCardFail(Constants_info.TYPE_OTGNFC, msg.arg1, (String) msg.obj);
                        }else{
                            readCardListener.onReadIcCardFail(Constants_info.TYPE_OTGNFC, msg.arg1, (String) msg.obj);
                        }

                        break;
                }
            } catch (Exception e) {
                // Exceptions from the listener callbacks are caught here, so they do not reach the
                // Looper.
                e.printStackTrace();
            }
            return false;
        }
    });

}

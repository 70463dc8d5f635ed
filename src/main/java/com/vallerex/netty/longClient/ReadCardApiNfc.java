/*
 * Reads ISO 14443-3B (NfcB) tags delivered in NFC intents, passes the tag to
 * zrgknfc.ZrgkCard0X95SR24J and sends the resulting bytes to a Netty TCP server as an Info message
 * tagged with the device serial. Results come back through hHandler to a ReadCardListener rather
 * than as return values. The channel, sessionCache, longClientInitializer and nfcB fields are
 * shared between the constructor's connect thread, the heartbeat executor and the read executor.
 * The expected order is the constructor, which connects and starts heartbeats, then readCardOpr
 * for each tag intent, optionally loopRead to read again, and finally stopRead.
 */
package com.vallerex.netty.longClient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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
import com.vallerex.zrgknfc;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReadCardApiNfc {
    /**
     * These codes are the msg.what values that hHandler dispatches; arg1 carries a Constants_info
     * state or fail code and obj a String message.
     */
    private final static int READ_STATE = 1;// 读卡状态
    private final static int READ_SUCCESS = 3;// 读卡成功
    private final static int READ_FAIL = 2; // 读卡失败
    Context mCtx;
    private LongClientInitializer longClientInitializer;
    private Intent mIntent;
    private NfcB nfcB;
    private ReadCardListener readCardListener;
    /**
     * A single thread runs one tag read at a time, so reads from consecutive intents queue rather
     * than overlap.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private boolean sendHeart = true;
    private ExecutorService heartThreadExecutor = Executors.newSingleThreadExecutor();

    public int sleepSed = 2;
    /**
     * Assigned by connectServer and read by the heartbeat loop and readCardOpr, so it stays null
     * until the first successful connection.
     */
    public Channel channel = null;
    private NioEventLoopGroup group;

    private boolean bWorking = false;
    long longstarttime = 0;
    private NfcB nfcbTag = null;
    private String nativeLibraryDir = "";
    public Bitmap bmp = null;

    /**
     * Gates loopRead; the constructor sets it to true, so looping is on by default.
     */
    private boolean mbLoopRead = false;
    private String strExeResult = "";

    /**
     * Created with the constructing thread's Looper, so listener callbacks run on that thread; any
     * exception inside a callback is caught and printed.
     */
    Handler hHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case READ_STATE:
                        readCardListener.onReadCardStateChanged(Constants_info.TYPE_APINFC, msg.arg1, (String) msg.obj);
                        break;
                    case READ_FAIL:
                        readCardListener.onReadCardFail(Constants_info.TYPE_APINFC, msg.arg1, (String) msg.obj);
                        break;
                    case READ_SUCCESS:
                        Bundle bundle = msg.getData();
                        Info message = (Info) bundle.getSerializable("Message");
                        if (message == null) {
                            return false;
                        }
                        // Only FIFTH-type messages whose IdCard has a non-null id reach
                        // onReadCardSuccess; all others are dropped without a callback.
                        if (message.getDataType().equals(Info.DATATYPE.FIFTH)) {
                            IdCard idCard = message.getIdCard();
                            if (idCard == null || idCard.getId() == null) {
                                return false;
                            }
                            readCardListener.onReadCardSuccess(Constants_info.TYPE_APINFC, idCard, message);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    });


    public String strLastData = "";
    SessionCache sessionCache = new SessionCache();

    public ReadCardApiNfc(Context mCtx, String serverIp, int port, String companyId, ReadCardListener readCardListener) {
        this.mCtx = mCtx;
        this.readCardListener = readCardListener;
        setServerIP(serverIp);
        setServerPort(port);
        setCompanyId(companyId);
        try {
            if (!bWorking) {
                bWorking = true;
                mbLoopRead = true;
                longstarttime = System.currentTimeMillis();
                LogUtil.logToFile("~");
                // An active cached channel is reused by passing a Heartbeat to
                // zrgknfc.ZrgkCardFD82V03G instead of reconnecting.
                if (sessionCache.getChannel() != null && sessionCache.getChannel().isActive()) {
                    zrgknfc.ZrgkCardFD82V03G(sessionCache.getChannel(), new Heartbeat(GetIMEI111(this.mCtx)));
                    LogUtil.logToFile("<Server RepConnected,Start..>");
                } else {
                    // connectServer blocks on sync(), so it runs on its own thread, and the
                    // constructor returns before the connection result is known.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                connectServer();
                                startHeartThread();
                                // The heartbeat loop starts only after a successful connect;
                                // either outcome reaches the listener as a READ_STATE message.
                                hHandler.sendMessage(hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_SUCCESS, 0, "初始化成功"));
                                LogUtil.logToFile("<Server NewConnected,Start..>");
                            } catch (Exception e) {
                                hHandler.sendMessage(hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        } catch (Exception e) {
            LogUtil.logToFile("Err->Network connection Error");
            if (hHandler != null) {
                hHandler.sendMessage(hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
            }
        } finally {
            // This resets as soon as the constructor returns, even while the connect thread may
            // still be running.
            bWorking = false;
        }
    }
    /**
     * These setters write static Constants_netty fields, so every instance shares one server
     * address, which connectServer reads when it connects.
     */
    public void setServerIP(String serverIP) {
        Constants_netty.SERVER_IP = serverIP;
    }

    public void setServerPort(int serverPort) {
        Constants_netty.LONG_PORT = serverPort;
    }

    public void setCompanyId(String companyId) {
        Constants_netty.COMPANY_ID = companyId;
    }

    private void startHeartThread() {
        heartThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends a heartbeat every 10 seconds while sendHeart is true, skipping the send
                // but still sleeping when no channel exists yet.
                while (sendHeart) {
                    if (channel != null) {
                        channel.writeAndFlush(new Heartbeat(GetIMEI111(mCtx)));
                    }
                    SystemClock.sleep(10 * 1000);
                }
            }
        });
    }

    public void stopRead() {
        // Clearing sendHeart is what ends the heartbeat loop, since SystemClock.sleep ignores the
        // interrupt from shutdownNow; the loop exits after its current sleep.
        sendHeart = false;
        sessionCache.clearChannel();
        // Pending handler messages are removed before the listener is cleared, so queued results
        // are not delivered after stopping.
        hHandler.removeCallbacksAndMessages(null);
        readCardListener = null;
        singleThreadExecutor.shutdownNow();
        heartThreadExecutor.shutdownNow();
        if (group != null) group.shutdownGracefully();
    }

    private void connectServer() throws Exception {
        // 查询sessionCache 里面是否存在channel，如果存在就直接取出来使用
        // 如果不存在就重新连接一个新的

        if (sessionCache.getChannel() != null && sessionCache.getChannel().isActive()) {
            return;
        }

        //直接创建一个NIO处理的线程池
        if (group != null) group.shutdownGracefully();
        group = new NioEventLoopGroup();
        //初始化一个启动器
        Bootstrap bootstrap = new Bootstrap();
        // A fresh initializer replaces the previous one on each reconnect; setNFCB later forwards
        // the tag to whichever initializer is current.
        longClientInitializer = new LongClientInitializer(this);
        //指定线程模型
        bootstrap.group(group)       //NIO线程池
                .channel(NioSocketChannel.class)        //用于构造socketChannel工厂
                .handler(longClientInitializer);        //通道数据的处理器
        // 连接服务器，同步等待
        channel = bootstrap.connect(Constants_netty.SERVER_IP, Constants_netty.LONG_PORT).sync().channel();
        // An initial heartbeat is sent before the channel is cached, so send() only ever sees a
        // channel that has already been announced.
        channel.writeAndFlush(new Heartbeat(GetIMEI111(mCtx)));

        sessionCache.addChannel(channel);

    }

    private void OpenStrictMode() {

        // Network access on a thread with this policy crashes the process, and the VM policy logs
        // if more than two ReadCardApiNfc instances exist.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectCustomSlowCalls()
                .detectNetwork()
                .penaltyFlashScreen()
                .penaltyDeathOnNetwork()
                .penaltyDropBox()
                .penaltyLog()
                .permitDiskReads()
                .build());

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedClosableObjects()
                .detectLeakedSqlLiteObjects()
                .setClassInstanceLimit(ReadCardApiNfc.class, 2)
                .penaltyLog()
                .build());

    }

    private void setHandler(Handler handler) {
        this.hHandler = handler;
    }

    /**
     * Stores the connected tag and, if an initializer exists, hands it on so the pipeline can use
     * the same NfcB.
     */
    private void setNFCB(NfcB nfcBB) {
        this.nfcB = nfcBB;
        if (longClientInitializer != null) {
            longClientInitializer.setNFCB(nfcB);
        }
    }

    /**
     * 发送数据
     *
     * @param msg 数据
     * @return true:成功;false:失败;
     */
    private Boolean send(com.vallerex.netty.entry.base.Message msg) {
        // Uses the cached channel rather than the channel field; when no active channel exists it
        // reports READ_FAIL and returns false without sending.
        if (sessionCache.getChannel() != null && sessionCache.getChannel().isActive()) {
            zrgknfc.ZrgkCardFD82V03G(sessionCache.getChannel(), msg);
            Log.i("lbw", "====send success");
            return true;
        } else {
            LogUtil.logToFile("Err->Send,Connection not exist");
            hHandler.sendMessage(hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
            return false;
        }
    }

    private String GetIMEI111(Context context) {
        // The serial number serves as the device identity in every Heartbeat and Info message.
        return DeviceIdUtils.getSerialNumber(context);
    }

    /**
     * Returns wlan0's MAC as uppercase colon-separated hex, or null if the interface is absent,
     * has no address or the lookup throws.
     */
    private String getNetMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.
                        getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two hex digits plus a colon, e.g. bytes 0x0A,0x1B give
                        // "0A:1B:", and the trailing colon is then removed to leave "0A:1B".
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * 读卡操作
     */
    public int readCardOpr(Intent intent, Context context) {
        // Only a null intent returns -1; any other intent returns 1, even when the tag is not NfcB
        // or the read later fails, because the real outcome arrives through the handler.
        if (intent == null) {
            hHandler.sendMessage(hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "intent为空"));
            return -1;
        }
        if (hHandler != null) {
            hHandler.sendMessage(
                    hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_READING, 0, "读卡中"));
        }
        mIntent = intent;
        mCtx = context;

        if (longClientInitializer == null) {
            longClientInitializer = new LongClientInitializer(this);
        }

        // The intent and context are copied into the initializer's handler, which lets loopRead
        // later recover the tag from longClientHandler.mIntent.
        longClientInitializer.mIntent = mIntent;
        longClientInitializer.mCtx = context;
        longClientInitializer.longClientHandler.mIntent = mIntent;
        longClientInitializer.longClientHandler.mCtx = context;
        nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;

        // Only the three NFC discovery actions proceed; any other action falls through to return 1
        // with no read.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(
                intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            tag.getId();
            String[] techList = tag.getTechList();
            ArrayList<String> lst = new ArrayList<String>();
            for (String tech : techList) {
                lst.add(tech);
                System.out.println("tech=" + tech);
                LogUtil.logToFile("tech=:" + tech);
            }

            // Tags without NfcB in their tech list are ignored after logging their techs.
            if (lst.contains(NfcB.class.getName())) { // ISO14443-3B
                // 连接服务器并读卡
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        nfcbTag = NfcB.get(tag);
                        try {

                            // A heartbeat goes over any existing channel before connectServer
                            // decides whether a new connection is needed.
                            if (channel != null) {
                                channel.writeAndFlush(new Heartbeat(GetIMEI111(mCtx)));
                            }

                            connectServer();

                            nfcbTag.connect();
                            if (nfcbTag.isConnected()) {
                                setNFCB(nfcbTag);
                                if (hHandler != null) {
                                    hHandler.sendMessage(
                                            hHandler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_READING, 0, "读卡中"));
                                }
                                // The tag result is held as a hex string; "0101" is reported as a
                                // read failure and nothing is sent.
                                strExeResult = Codeutil.bytesToHexString(zrgknfc.ZrgkCard0X95SR24J(nfcB));

                                // The handler's iRepCount is reset to 0 before each new read
                                // result is sent.
                                longClientInitializer.longClientHandler.iRepCount = 0;
                                if (strExeResult.equals("0101")) {
                                    hHandler.sendMessage(hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                                    return;
                                }

                                String msg = strExeResult;

                                // The hex string is converted back to bytes for the Info payload,
                                // together with the device serial.
                                send(new com.vallerex.netty.entry.Info(Codeutil.hexStringToByte(msg), GetIMEI111(mCtx)));
                            }
                        } catch (Exception e) {
                            if (hHandler != null) {
                                hHandler.sendMessage(hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                            }
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        return 1;
    }

    public void setLoopRead(boolean b) {
        mbLoopRead = b;
    }

    /**
     * 轮询函数
     */
    public int loopRead() {
        // Returns 0 when looping is off, no tag is available, the tag fails to connect, or after a
        // send; it returns -1 on "0101" or "02" results and on any exception.
        if (mbLoopRead) {
            try {
                if (nfcbTag == null) {
                    if (longClientInitializer.longClientHandler.mIntent != null) {
                        nfcbTag = NfcB.get(longClientInitializer.longClientHandler.mIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
                    }
                }
                if (nfcbTag != null) {
                    // The tag is closed before connect because Android's NfcB.connect throws if
                    // the tag is already connected.
                    if (nfcbTag.isConnected()) {
                        nfcbTag.close();
                    }
                    nfcbTag.connect();
                    if (nfcbTag.isConnected()) {
                        // The read uses the nfcB field set by setNFCB, not nfcbTag directly.
                        strExeResult = Codeutil.bytesToHexString(zrgknfc.ZrgkCard0X95SR24J(nfcB));
                        String msg = strExeResult;
                        if (strExeResult.equals("0101") || strExeResult.equals("02")) {
                            LogUtil.logToFile("send(loop): No Find Card!");
                            return -1;
                        }
                        LogUtil.logToFile("send(loop):" + msg);
                        send(new com.vallerex.netty.entry.Info(Codeutil.hexStringToByte(msg), GetIMEI111(mCtx)));

                    }
                }
            } catch (Exception e) {
                hHandler.sendMessage(hHandler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                e.getStackTrace();
                LogUtil.logToFile("Err->:loopRead " + e.getMessage());
                return -1;
            }
        }
        return 0;
    }


    public String getVersion() {
        // Returns a fixed version string rather than reading it from the build.
        return "1.78";
    }

}

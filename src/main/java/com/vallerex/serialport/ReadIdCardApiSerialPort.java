/*
 * Drives an ID card reader over a serial port at 115200 baud, can also poll for IC cards, and
 * reports results through a ReadCardListener. The constructor opens the port and at once starts
 * the worker via readCard, and the worker calls ReadCard in a loop while the volatile openReadCard
 * flag holds. Each pass checks module status and sends a find command. When a card is found, the
 * pass selects it, reads the text and photo block into the shared recData buffer and decodes it
 * into decodeInfo and byLicData, and dealIdInfo builds an IdCard. Every result goes to the Handler
 * created with the instance, which calls the listener on that thread's Looper and drops repeated
 * ID numbers.
 */
package com.vallerex.serialport;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.vallerex.common.Constants_info;
import com.vallerex.common.listener.ReadCardListener;
import com.vallerex.common.util.Codeutil;
import com.vallerex.common.util.ImageConvertUtil;
import com.vallerex.common.util.NationDeal;
import com.vallerex.netty.entry.IdCard;
import com.vallerex.zrgknfc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 功能描述：读取身份证的工具类
 */

public class ReadIdCardApiSerialPort implements ICshtReadIdCardApi {
    /**
     * Message what codes. arg1 carries the state code passed to the listener; arg2 picks the ID
     * callbacks (0) or the IC callbacks (1) for failure and success.
     */
    private static final int READ_STATE = 1;    // 读卡状态
    private static final int READ_FAIL = 2;    // 读卡失败
    private static final int READ_SUCCESS = 3;    // 读卡成功

    private Context mContext;    // 上下文
    private InputStream mInputStream;    // 串口输入流
    private OutputStream mOutputStream;    // 串口输出流
    /**
     * Last ID number delivered. The Handler skips a success for the same number until ReadCard
     * clears this after two passes in a row with no card.
     */
    private String tempIdCardNum = "";    // 保存身份证号码
    /**
     * Last IC card number delivered. It is reset to empty on any failed IC read.
     */
    private String tempIcCardNum = "";    // 保存IC卡号码
    private int Readflage = -99;    // 默认情况下读卡失败
    private IDSerialPort mSerialPort;    // 串口

    // 串口找卡指令
    private byte[] cmd_find = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22};
    // 串口选卡指令
    private byte[] cmd_select = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21};
    // 串口读卡指令
    private byte[] cmd_read = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};
    // 串口查询状态指令
    private byte[] cmd_status = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x11, (byte) 0xFF, (byte) 0xED};
    /**
     * Shared reply buffer for the find and read commands. Its 1500 bytes hold the full 1295-byte
     * read reply that sendCmds waits for.
     */
    private byte[] recData = new byte[1500];    // 存储串口发送的数据
    /**
     * Fixed-width text fields cut from the card's text block by ReadCard and read by dealIdInfo on
     * the same worker thread, right after they are filled.
     */
    private String[] decodeInfo = new String[14];    // 存储身份证解码后的信息
    /**
     * RGB pixels of the decoded photo, 102 x 126 x 3 = 38556 bytes. ReadCard fills it and
     * dealIdInfo turns it into a Bitmap.
     */
    private byte[] byLicData;
    private volatile boolean openReadCard = false;
    // 记录初始化失败的次数
    private int errCount = 0;

    private volatile ReadCardThread readCardThread;

    private ReadCardListener readCardListener;
    /**
     * When true, a pass that finds no ID card also tries the IC read command. setIsIcCard and
     * stopReadIcCard change it.
     */
    private boolean isIcCard = false;    // 默认下Ic读卡反馈

    private byte[] cmd_readIc = new byte[]{(byte) 0xAA, 0x00, 0x03,
            0x25, 0x26, 0x00, 0x00, (byte) 0xBB};

    /**
     * Counts passes in a row whose find reply marks no card; a found card resets it to 0.
     */
    private int notFoundCardCount = 0;

    // Message的处理机制
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The Handler is built at field initialization with no Looper argument, so it runs on
            // the Looper of the thread that constructs this object, and that thread must have one.
            // Exceptions from listener calls are caught here and never reach the Looper.
            try {
                switch (msg.what) {
                    case READ_STATE:    // 读卡状态
                        readCardListener.
                                onReadCardStateChanged(Constants_info.TYPE_PORTSAM, msg.arg1, (String) msg.obj);
                        break;
                    case READ_FAIL:    // 读卡失败
                        // arg2 of 0 routes to the ID callbacks; any other value routes to the IC
                        // ones.
                        if (msg.arg2 == 0) {
                            readCardListener.onReadCardFail(Constants_info.TYPE_PORTSAM, msg.arg1, (String) msg.obj);
                        } else {
                            readCardListener.onReadIcCardFail(Constants_info.TYPE_PORTSAM, msg.arg1, (String) msg.obj);
                        }
                        break;
                    case READ_SUCCESS:    // 读卡成功
                        // Messages from dealIdInfo leave arg2 at its default of 0, so they land
                        // here. The same ID number reaches the listener only once until
                        // tempIdCardNum is cleared.
                        if (msg.arg2 == 0) {
                            IdCard idCard = (IdCard) msg.obj;
                            if (!tempIdCardNum.equals(idCard.getId())) {
                                tempIdCardNum = idCard.getId();
                                readCardListener.onReadCardSuccess(Constants_info.TYPE_PORTSAM, idCard, null);
                            }
                        } else {
                            // IC numbers have already been filtered for repeats before they are
                            // posted.
                            readCardListener.onReadIcCardSuccess(Constants_info.TYPE_PORTSAM, (String) msg.obj);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Returning false lets the Handler also call its own handleMessage, which is not
            // overridden here.
            return false;
        }
    });

    /**
     * 构造函数
     *
     * @param mContext       上下文
     * @param readCardListener        反馈Message
     * @param serialPortNo   串口号
     */
    public ReadIdCardApiSerialPort(Context mContext, ReadCardListener readCardListener, String serialPortNo) {
        // The listener and context are stored before initDevice because opening the port starts
        // the worker at once.
        this.readCardListener = readCardListener;
        this.mContext = mContext;

        initDevice(mContext, serialPortNo);    // 初始化串口
    }

    /**
     * 读卡
     */
    @Override
    public void readCard() {
        // The flag is set before start so that the new worker's loop runs.
        openReadCard = true;
        // A live worker is interrupted and dropped before a new one starts.
        if (readCardThread != null && readCardThread.isAlive()) {
            readCardThread.interrupt();
            readCardThread = null;
        }
        readCardThread = new ReadCardThread();
        readCardThread.start();

    }

    // 初始化串口
    private void initDevice(Context mContext, String serialPortNo) {
        // Opens the port once per instance. stopRead nulls mSerialPort, but only the constructor
        // calls initDevice.
        if (mSerialPort == null) {
            try {
                mSerialPort = new IDSerialPort(mContext, new File("/dev/" + serialPortNo), 115200, 0);
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                // 读取指令
                readCard();
            } catch (Exception e) {
                // An opening failure is shown as a toast and leaves the streams null. In that case
                // readCard is not reached here, so no worker starts.
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置Ic是否需要读取
     *
     * @param isIcCard isIcCard
     */
    public void setIsIcCard(boolean isIcCard) {
        this.isIcCard = isIcCard;
    }

    /**
     * 关闭Ic读取
     */
    public void stopReadIcCard() {
        // Only turns off the IC fallback; ID reading goes on.
        isIcCard = false;
    }

    // 关闭读卡查询操作
    @Override
    public void stopRead() {
        try {
            // The remembered numbers are cleared so the next session reports the first card again.
            tempIcCardNum = "";
            tempIdCardNum = "";
            openReadCard = false;
            if (readCardThread != null) {
                readCardThread.interrupt();
                readCardThread = null;
            }
            // Pending messages are dropped and the Handler released, so no listener call comes
            // after stopRead.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (mOutputStream != null) {
                mOutputStream.flush();
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            // The port is closed and nulled last, after the worker has been told to stop.
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseRead() {

        // Stops the loop but keeps the port and Handler open, so readCard can resume polling.
        openReadCard = false;
        if (readCardThread != null && readCardThread.isAlive()) {
            readCardThread.interrupt();
            readCardThread = null;
        }

    }

    @Override
    public void clear() {

    }

    // 进行读取卡号的操作
    private void ReadCard() {
        try {
            // Missing streams mean the port never opened. Clearing the flag ends the worker
            // instead of retrying.
            if (mInputStream == null || mOutputStream == null) {
                Readflage = -2;
                openReadCard = false;
                // 串口连接错误
                return;
            }
            // Stale bytes are discarded so that the next reply read belongs to the status command.
            if (mInputStream.available() > 0) {
                byte[] b = new byte[mInputStream.available()];
                mInputStream.read(b);
            }
            // 发送读卡状态
            mOutputStream.write(cmd_status);
            Thread.sleep(30);// 延时30
            if (mInputStream.available() > 0) {
                byte[] temp = new byte[mInputStream.available()];
                mInputStream.read(temp);
                // A good status reply is exactly 11 bytes with byte 9 equal to 0x90. It resets
                // errCount and reports READCARD_STATE_INIT_SUCCESS; any other reply, or no reply,
                // reports READCARD_STATE_INIT_FAIL and raises errCount.
                if (temp.length == 11 && temp[9] == (byte) 0x90) {// 状态正常
                    errCount = 0;
                    handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_SUCCESS, 0, "初始化成功"));
                } else {// 状态异常
                    errCount += 1;
                    handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, Codeutil.bytesToHexString(temp)));
                }
            } else {
                errCount += 1;
                handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
            }
            mOutputStream.write(cmd_find);//发身份证找卡命令
            Thread.sleep(100);// 延时100
            // If the find command gets no reply, the pass ends and the loop sends it again.
            int icount = mInputStream.available();
            if (icount == 0) {
                return;
            }
            // Copies the find reply to the start of recData; the checks below look at its bytes 6
            // and 9.
            mInputStream.read(recData, 0, icount);
            Thread.sleep(50);// 延时50

            if (recData[6] == 4) {
                notFoundCardCount++;// 字节6为4表示没找到
                if (notFoundCardCount >= 2) {
                    // Past 1000 the counter goes back to 10. That keeps it above the threshold of
                    // 2 while it never grows toward overflow.
                    if (notFoundCardCount > 1000) {
                        notFoundCardCount = 10;
                    }
                    tempIdCardNum = "";// 连续两次没找到才清空已读身份证号
                }
            } else {
                notFoundCardCount = 0;
            }
            if (recData[9] == (byte) 0x9F) {// 找卡成功后读卡
                // Select must return 19 bytes within 100 ms. A null result ends the pass and swaps
                // recData for a fresh zeroed buffer, so no old bytes carry into the next pass.
                byte[] sel = sendCmd(cmd_select, 100, 19);// 身份证选卡
                if (sel == null) {
                    Readflage = -3;
                    recData = null;
                    recData = new byte[1500];
                    return;
                }
                if (sel[9] == (byte) 0x90) {// 选卡成功读卡
                    // Waits up to 2000 ms for the 1295-byte read reply, which sendCmds writes into
                    // recData. Byte 9 of it is checked next.
                    sendCmds(cmd_read, 2000, 1295);// 读卡数据
                    if (recData[9] == (byte) 0x90) {// 读卡成功
                        // 处理字符串数据
                        byte[] textData = new byte[256];
                        // The reply holds the 256-byte text block at offset 14, followed by the
                        // 1024-byte photo block at offset 270.
                        System.arraycopy(recData, 14, textData, 0, 256);
                        // 256 bytes of UTF-16 give 128 chars, which the fixed field positions
                        // below cover exactly, from 0 to 128.
                        String res = new String(textData, "UTF-16LE");
                        res = new String(res.getBytes("UTF-8"));
                        decodeInfo[0] = res.substring(0, 15); // 姓名
                        decodeInfo[1] = res.substring(15, 16); // 性别
                        decodeInfo[2] = res.substring(16, 18); // 民族
                        decodeInfo[3] = res.substring(18, 26); // 出生日期
                        decodeInfo[4] = res.substring(26, 61); // 地址
                        decodeInfo[5] = res.substring(61, 79); // 身份证号码
                        decodeInfo[6] = res.substring(79, 94); // 签发机关
                        // These later fields are cut by position like the rest. dealIdInfo uses 7
                        // and 8 as start and end dates, 9 and 10 as passport number and issue
                        // count, and 12 as the card type.
                        decodeInfo[7] = res.substring(94, 102);
                        decodeInfo[8] = res.substring(102, 110);
                        decodeInfo[9] = res.substring(110, 119);
                        decodeInfo[10] = res.substring(119, 121);
                        decodeInfo[11] = res.substring(121, 124);
                        decodeInfo[12] = res.substring(124, 125);
                        decodeInfo[13] = res.substring(125, 128);

                        // Only the digit 1 maps to male. Any other value, including a blank, maps
                        // to female.
                        if (decodeInfo[1].equals("1")) {
                            decodeInfo[1] = "男";
                        } else {
                            decodeInfo[1] = "女";
                        }

                        try {
                            // The two-char nation code is parsed as an integer and mapped by
                            // NationDeal. A non-numeric code leaves the field empty rather than
                            // failing the read.
                            int nation = Integer.parseInt(decodeInfo[2].toString());
                            decodeInfo[2] = NationDeal.decodeNation(nation);
                        } catch (Exception e) {
                            decodeInfo[2] = "";
                            Log.d("readCard", "解码异常");
                        }

                        // 处理照片数据
                        byte[] zp = new byte[1024];
                        // 102 x 126 pixels x 3 bytes per pixel = 38556 bytes, copied from the
                        // front of the 40960-byte output.
                        byLicData = new byte[102 * 126 * 3];
                        try {
                            System.arraycopy(recData, 14 + 256, zp, 0, 1024);
                            // 获得照片数据
                            byte[] bmp = new byte[40960];
                            // Only a return of 1 counts as a decoded photo; any other result
                            // reports a read failure.
                            int getRep = zrgknfc.wlt2Bmp(zp, bmp);
                            Log.d("hello", "解码结束" + getRep);
                            if (getRep == 1) {
                                System.arraycopy(bmp, 0, byLicData, 0, 102 * 126 * 3);
                                Readflage = 1;
                                // The flag is cleared while dealIdInfo runs and set again at its
                                // end. The loop therefore goes on after a good read unless
                                // dealIdInfo throws.
                                openReadCard = false;
                                // 生成身份证信息并发送
                                dealIdInfo();
                            } else {
                                Readflage = 6;
                                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));

                            }
                        } catch (Exception e) {
                            Readflage = 6;
                            handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                        }
                    } else {
                        // 读卡数据失败
                        Readflage = -5;
                        handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                    }

                } else {
                    Readflage = -4;
                    handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                    // 选中卡失败
                }// select

            } else {
                // Reached whenever the find reply lacks the found marker, so every pass with no ID
                // card also posts a read failure before the optional IC attempt.
                Readflage = -3;// 找不到身份证

                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                if (isIcCard) {
                    if (mInputStream.available() > 0) {
                        byte[] b = new byte[mInputStream.available()];
                        mInputStream.read(b);
                    }
                    // Uses the same command and reply check as the standalone IC reader. A third
                    // byte of 0x06 means a card, whose number is the four bytes from offset 5.
                    mOutputStream.write(cmd_readIc);
                    Thread.sleep(150);
                    if (mInputStream.available() > 0) {
                        byte[] recData = new byte[mInputStream.available()];
                        mInputStream.read(recData);
                        if (recData[2] == 0x06) {
                            String cardNum = Codeutil.bytesToHexString(Codeutil.subBytes(recData, 5, 4));
                            if (!tempIcCardNum.equals(cardNum)) {
                                tempIcCardNum = cardNum;
                                // arg2 of 1 routes this to the IC success callback. Repeats of the
                                // same number are not posted.
                                handler.sendMessage(handler.obtainMessage(READ_SUCCESS, Constants_info.READCARD_SUCCESS, 1, cardNum));
                            }
                        } else {
                            tempIcCardNum = "";
                            handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 1, "读卡失败"));
                        }
                    }
                    // Extra pause after an IC attempt, before the next pass starts.
                    Thread.sleep(100);// 延时100
                }
            }
        } catch (Exception e) {
            // The Handler may already be null after stopRead, so it is checked before posting. Any
            // exception also resets the IC number.
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 1, "读卡失败"));
            }
            tempIcCardNum = "";
            Readflage = -99;
            Log.d("readCard", "IOException=" + e.getMessage());
        }
    }

    // 发送命令，结果读入recData
    private void sendCmds(byte[] sendcmds, long maxtime, int ma) {
        try {
            mOutputStream.write(sendcmds);
            // A command with a timeout over 100 ms first gets a fixed 200 ms head start before
            // polling.
            if (maxtime > 100) {
                Thread.sleep(200);// 延时200
            }
            long starttime = System.currentTimeMillis();
            // A reply of exactly 12 bytes at this point is treated as an error reply. It is read
            // at once, without waiting for the full length.
            if (mInputStream.available() == 12) {// 错误
                mInputStream.read(recData);
                return;
            }
            // Polls every 15 ms until ma bytes are waiting. On timeout whatever has arrived is
            // read anyway, and the caller's recData[9] check decides success.
            while (System.currentTimeMillis() - starttime <= maxtime) {
                if (mInputStream.available() >= ma) {
                    mInputStream.read(recData);
                    return;
                }
                Thread.sleep(15);// 延时15
            }
            mInputStream.read(recData);
        } catch (Exception e) {
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 1, "读卡失败"));
            e.printStackTrace();
        }
    }

    // 发送命令，超时未收到ma字节则返回null
    private byte[] sendCmd(byte[] sendcmd, long maxtime, int ma) {
        try {
            mOutputStream.write(sendcmd);
            // A maxtime over 100 adds a 350 ms wait first. The select call passes exactly 100, so
            // it skips that wait.
            if (maxtime > 100) {
                Thread.sleep(350);// 延时350
            }
            long starttime = System.currentTimeMillis();
            while (System.currentTimeMillis() - starttime <= maxtime) {
                // Returns exactly ma bytes. On timeout the partial reply is drained so it cannot
                // mix with the next command's reply, and null is returned.
                if (mInputStream.available() >= ma) {
                    byte[] recx = new byte[ma];
                    mInputStream.read(recx);
                    return recx;
                }
                Thread.sleep(15);// 延时15
            }
            byte[] recx = new byte[mInputStream.available()];
            mInputStream.read(recx);
            return null;
        } catch (Exception e) {
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 1, "读卡失败"));
            e.printStackTrace();
            return null;
        }
    }

    private void dealIdInfo() {
        try {
            // Builds the photo Bitmap from the RGB bytes. The fixed-width text fields are trimmed
            // of surrounding whitespace.
            Bitmap mBitmap = ImageConvertUtil.createRgbBitmap(byLicData, 102, 126);
            String name = decodeInfo[0].trim();
            String sex = decodeInfo[1].trim();
            String nation = decodeInfo[2].trim();
            // The eight-char birth field is split into a four-digit year, a two-digit month and a
            // two-digit day, with 年, 月 and 日 added after each.
            String birthday = decodeInfo[3].substring(0, 4) + "年" + decodeInfo[3].substring(4, 6) + "月" + decodeInfo[3].substring(6, 8) + "日";
            String address = decodeInfo[4].trim();
            String id = decodeInfo[5].trim();
            String issue = decodeInfo[6].trim();
            String startDate = decodeInfo[7].trim();
            String endDate = decodeInfo[8].trim();
            // The card type is read untrimmed. A single space selects the plain ID card and J adds
            // the passport fields; any other value posts nothing.
            String type = decodeInfo[12];
            switch (type) {
                case " ":
                    IdCard idcard = new IdCard();
                    idcard.setId(id);
                    idcard.setName(name);
                    idcard.setAddress(address);
                    idcard.setStartDate(startDate);
                    idcard.setEndDate(endDate);
                    idcard.setIssue(issue);
                    idcard.setBirthday(birthday);
                    idcard.setNation(nation);
                    idcard.setSex(sex);
                    idcard.setPhoto(mBitmap);
                    // A new Message has arg2 of 0, so the Handler routes it to the ID success
                    // callback with its repeat check.
                    Message dataMsg = new Message();
                    dataMsg.what = READ_SUCCESS;
                    dataMsg.arg1 = 101;
                    dataMsg.obj = idcard;
                    if (handler != null)
                        handler.sendMessage(dataMsg);

                    break;
                case "J":
                    String passportNumber = decodeInfo[9];
                    String passportIssueCount = decodeInfo[10];
                    IdCard PassportIdCard = new IdCard();
                    PassportIdCard.setId(id);
                    PassportIdCard.setName(name);
                    PassportIdCard.setAddress(address);
                    PassportIdCard.setStartDate(startDate);
                    PassportIdCard.setEndDate(endDate);
                    PassportIdCard.setIssue(issue);
                    PassportIdCard.setBirthday(birthday);
                    PassportIdCard.setNation(nation);
                    PassportIdCard.setSex(sex);
                    PassportIdCard.setPhoto(mBitmap);
                    PassportIdCard.setPassportNum(passportNumber);
                    PassportIdCard.setIssueCount(passportIssueCount);
                    Message Passportmsg = new Message();
                    Passportmsg.what = READ_SUCCESS;
                    Passportmsg.arg1 = 101;
                    Passportmsg.obj = PassportIdCard;
                    if (handler != null)
                        handler.sendMessage(Passportmsg);
                    break;
            }
            // Restores the loop flag that ReadCard cleared before this call, so polling goes on
            // after a success, unless stopRead or pauseRead ended this worker meanwhile.
            if (readCardThread == Thread.currentThread()) openReadCard = true;
        } catch (Exception e) {
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 1, "读卡失败"));
            e.printStackTrace();
        }
    }

    public String getVersion() {
        return "1.78";
    }

    // 读取ID卡的主线程
    private class ReadCardThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Passes run back to back; the only pauses are the sleeps inside ReadCard.
            while (openReadCard && readCardThread == this) {
                ReadCard();
            }
        }
    }
}

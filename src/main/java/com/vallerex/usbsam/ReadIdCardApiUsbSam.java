/*
 * Drives a USB card reader through UsbDevice to read identity cards in a polling loop, and reports
 * progress to a ReadCardListener. The constructor starts initDevice on a cached thread pool, which
 * finds the device by vendor and product id and opens it; the connected callback sends a state
 * message and starts readCard. readCard runs a loop on the pool that writes the command arrays in
 * a fixed order (status, find, select, read), checks byte 9 of each reply, and hands the full read
 * reply to decodeIdCard. Every outcome goes through the handler as a message, so listener methods
 * and readCardStatus updates happen on the handler's thread. stopRead ends the loop, drops queued
 * messages, closes the device and shuts the pool down, and nothing sets the loop flag back
 * afterwards.
 */
package com.vallerex.usbsam;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.vallerex.common.Constants_info;
import com.vallerex.common.listener.ReadCardListener;
import com.vallerex.common.util.Codeutil;
import com.vallerex.common.util.ImageConvertUtil;
import com.vallerex.common.util.NationDeal;
import com.vallerex.netty.entry.IdCard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReadIdCardApiUsbSam {
    /**
     * Message codes the handler switches on; the handler and the send calls use the literals 1, 2
     * and 3 directly, so these constants have to be kept in step with them by hand.
     */
    private static final int READ_FAIL = 2;
    private static final int READ_STATE = 1;
    private static final int READ_SUCCESS = 3;
    private UsbDevice usbHidDevice;
    /**
     * Fixed command frames; each is sent through UsbDevice.write, which zero-pads it to a 64-byte
     * packet.
     */
    private byte[] cmd_uid = {-86, -86, -86, -106, 105, 0, 3, 48, 5, 54};
    private byte[] cmd_reset = {-86, -86, -86, -106, 105, 0, 3, 16, -1, -20};
    private byte[] cmd_status = {-86, -86, -86, -106, 105, 0, 3, 17, -1, -19};
    private byte[] cmd_find = {-86, -86, -86, -106, 105, 0, 3, 32, 1, 34};
    private byte[] cmd_select = {-86, -86, -86, -106, 105, 0, 3, 32, 2, 33};
    private byte[] cmd_read = {-86, -86, -86, -106, 105, 0, 3, 48, 1, 50};
    /**
     * Loop flag for readCard; only stopRead clears it and nothing sets it back to true, so after
     * stopRead the loop cannot run again on this instance.
     */
    private volatile boolean isRuning = true;
    private int errCount = 0;
    /**
     * True after the last delivered message was a failure or a success, false after a state
     * message; it is written on the handler thread and read by isReadCardStatus from any caller.
     */
    private boolean readCardStatus = false;
    private Context context;
    private ExecutorService readThreadExecutor;
    private ReadCardListener readCardListener;
    /**
     * Built with the constructor that takes no Looper, so it binds to the Looper of the thread
     * that constructs this object; that thread must have one or construction throws.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Computed before the switch, so even an unknown code updates the flag (to false).
                readCardStatus = msg.what == READ_FAIL || msg.what == READ_SUCCESS;
                switch (msg.what) {
                    case READ_STATE:
                        // arg1 carries the status code (READCARD_STATE_INIT_SUCCESS after a
                        // connect, READCARD_STATE_INIT_FAIL after a failed one) and obj the text;
                        // TYPE_USBSAM is the first argument of every listener call.
                        readCardListener.onReadCardStateChanged(Constants_info.TYPE_USBSAM, msg.arg1, (String) msg.obj);
                        break;
                    case READ_FAIL:
                        readCardListener.onReadCardFail(Constants_info.TYPE_USBSAM, msg.arg1, (String) msg.obj);
                        break;
                    case READ_SUCCESS:
                        // Success passes the decoded IdCard and null as the third argument.
                        readCardListener.onReadCardSuccess(Constants_info.TYPE_USBSAM, (IdCard) msg.obj, null);
                        break;
                }
                // Returning false lets Handler.handleMessage run as well, which does nothing for a
                // plain Handler.
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    });

    /**
     * Starts opening the device at once with the default ids; the listener must be non-null
     * because the handler calls it without a check.
     */
    public ReadIdCardApiUsbSam(Context context, ReadCardListener readCardListener) {
        this.readCardListener = readCardListener;
        this.context = context;
        this.readThreadExecutor = Executors.newCachedThreadPool();
        initDevice();
    }

    /**
     * Same flow as initDevice() but with caller-supplied ids, where 0 acts as a wildcard in
     * enumerate. The constructor has already queued the default-id attempt, so calling this starts
     * a second attempt, and each successful connect starts its own readCard loop.
     */
    public void initDevice(final int vid, final int pid) {
        this.readThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // factory returns null when nothing matches or enumeration fails; the open
                    // call then throws and the catch below reports READCARD_STATE_INIT_FAIL.
                    usbHidDevice = UsbDevice.factory(context, vid, pid);
                    // open can return before the outcome is known, while the permission request is
                    // pending; either callback arrives later on the main looper.
                    usbHidDevice.open(context, new OnUsbHidDeviceListener() {
                        @Override
                        public void onUsbHidDeviceConnected(UsbDevice dev) {
                            Log.i("lbw", "===read onUsbHidDeviceConnected");
                            handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_SUCCESS, 0, "初始化成功"));
                            // readCard only submits the loop to the pool, so calling it from the
                            // main-thread callback does not block that thread.
                            readCard();
                        }

                        @Override
                        public void onUsbHidDeviceConnectFailed(UsbDevice dev) {
                            Log.i("lbw", "===read onUsbHidDeviceConnectFailed");
                            handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("lbw", "===err:" + e.getMessage());
                    // Same code as a refused connection, so the listener sees both cases
                    // alike.
                    handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
                }
            }
        });
    }

    /**
     * Default-id variant used by the constructor; otherwise identical to initDevice(vid, pid).
     */
    public void initDevice() {
        this.readThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    usbHidDevice = UsbDevice.factory(context, 1024, 50010);
                    usbHidDevice.open(context, new OnUsbHidDeviceListener() {
                        @Override
                        public void onUsbHidDeviceConnected(UsbDevice dev) {
                            Log.i("lbw", "===read onUsbHidDeviceConnected");
                            handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_SUCCESS, 0, "初始化成功"));
                            readCard();
                        }

                        @Override
                        public void onUsbHidDeviceConnectFailed(UsbDevice dev) {
                            Log.i("lbw", "===read onUsbHidDeviceConnectFailed");
                            handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("lbw", "===err:" + e.getMessage());
                    handler.sendMessage(handler.obtainMessage(READ_STATE, Constants_info.READCARD_STATE_INIT_FAIL, 0, "初始化失败"));
                }
            }
        });
    }

    public boolean isReadCardStatus() {
        return this.readCardStatus;
    }

    public boolean isRuning() {
        return this.isRuning;
    }

    /**
     * Sends cmd_reset and waits up to 200 ms for a 64-byte reply, which is discarded; usbHidDevice
     * must already be set or this throws.
     */
    public void testData() {
        this.usbHidDevice.write(this.cmd_reset);
        this.usbHidDevice.read(64, 200);
    }

    /**
     * Each pass sends status, find, select and read in that order and continues only while byte 9
     * of each reply equals the expected value; a mismatch ends the pass and the loop pauses 200 ms
     * before the next one. Status, select and read mismatches send a failure message, while a find
     * mismatch only logs, so a pass that stops at find produces no listener call.
     */
    public void readCard() {
        try {
            this.readThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    while (isRuning) {
                        try {
                            usbHidDevice.write(cmd_status);
                            // read returns a new array of the requested size whatever the transfer
                            // did, so after a timeout it is all zeros, byte 9 is 0, and the else
                            // branch runs.
                            byte[] data = usbHidDevice.read(64, 30);
                            if (data[9] == (byte) 0x90) {
                                usbHidDevice.write(cmd_find);
                                // The longest wait in the loop, up to 5000 ms; isRuning is checked
                                // only at the top of the loop, so stopRead can take this long to
                                // take effect.
                                byte[] data2 = usbHidDevice.read(64, 5000);
                                if (data2[9] == (byte) 0x9F) {
                                    usbHidDevice.write(cmd_select);
                                    byte[] data3 = usbHidDevice.read(64, 200);
                                    if (data3[9] == (byte) 0x90) {
                                        usbHidDevice.write(cmd_read);
                                        // 1305 bytes covers what decodeIdCard slices: text bytes
                                        // at offsets 14 to 269 and photo bytes at 270 to 1293.
                                        byte[] idCardData = usbHidDevice.read(1305, 2000);
                                        if (idCardData[9] == (byte) 0x90) {
                                            IdCard idCard = decodeIdCard(idCardData);
                                            // decodeIdCard returns null after an exception or for
                                            // an unrecognized card type; the exception path has
                                            // already sent one failure message, so that case
                                            // yields two.
                                            if (idCard != null) {
                                                handler.sendMessage(handler.obtainMessage(READ_SUCCESS, idCard));
                                            } else {
                                                Log.i("lbw", "===usb err4");
                                                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                                            }
                                        } else {
                                            Log.i("lbw", "===usb err3");
                                            handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                                        }
                                    } else {
                                        Log.i("lbw", "===usb err2");
                                        handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                                    }
                                } else {
                                    Log.i("lbw", "===usb err1:" + Codeutil.bytesToHexString(data2));
                                }
                            } else {
                                // A status mismatch reports the reply as a hex string instead of
                                // fixed text, and repeats on every pass while the status stays the
                                // same.
                                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, Codeutil.bytesToHexString(data)));
                                Log.i("lbw", "===usb status:" + Codeutil.bytesToHexString(data));
                            }
                            // Runs after every completed pass, success included, so a card still
                            // in place can be read again about every 200 ms plus transfer time.
                            SystemClock.sleep(200L);
                        } catch (Exception e) {
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
                            }
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (this.handler != null) {
                this.handler.sendMessage(this.handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 1, "读卡失败"));
            }
            e.printStackTrace();
        }
    }

    /**
     * Returns a new array holding a followed by b; both must be non-null.
     */
    private byte[] mergeArray(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Copies length bytes starting at start into a new array; a range past the end of src throws
     * IndexOutOfBoundsException.
     */
    private byte[] subBytes(byte[] src, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(src, start, result, 0, length);
        return result;
    }

    /**
     * Slices a fixed layout out of the read reply: 256 bytes at offset 14 become text whose char
     * ranges hold the fields, and 1024 bytes at offset 270 become the photo. Any exception (text
     * too short, a non-numeric nation code, an invalid range) sends a failure message and returns
     * null; an unrecognized card type returns null without a message.
     */
    private IdCard decodeIdCard(byte[] data) {
        try {
            String[] msg = new String[14];
            // The slices below reach char 128, so the decoded text must hold at least 128 chars or
            // substring throws into the catch.
            String text = new String(subBytes(data, 14, 256), "UTF-16LE");
            // Field widths in chars are 15, 1, 2, 8, 35, 18, 15, 8, 8, 9, 2, 3, 1 and 3, adding up
            // to exactly 128.
            msg[0] = text.substring(0, 15);
            msg[1] = text.substring(15, 16);
            msg[2] = text.substring(16, 18);
            msg[3] = text.substring(18, 26);
            msg[4] = text.substring(26, 61);
            msg[5] = text.substring(61, 79);
            msg[6] = text.substring(79, 94);
            msg[7] = text.substring(94, 102);
            msg[8] = text.substring(102, 110);
            msg[9] = text.substring(110, 119);
            msg[10] = text.substring(119, 121);
            msg[11] = text.substring(121, 124);
            msg[12] = text.substring(124, 125);
            msg[13] = text.substring(125, 128);
            byte[] photo = subBytes(data, 270, 1024);
            // Only the exact code "1" maps to 男; any other char, a space included, maps to 女.
            if (msg[1].equals("1")) {
                msg[1] = "男";
            } else {
                msg[1] = "女";
            }
            // The two chars are parsed as a decimal number, so "01" becomes 1 before NationDeal
            // maps it; non-digits throw NumberFormatException into the catch.
            msg[2] = NationDeal.decodeNation(Integer.parseInt(msg[2].toString()));
            String name = msg[0].trim();
            String sex = msg[1].trim();
            String nation = msg[2].trim();
            String company = msg[4].trim();
            String cardNum = msg[5].trim();
            String qianfaCompany = msg[6].trim();
            String expiredStart = msg[7].trim();
            String expiredEnd = msg[8].trim();
            // Not trimmed, so it must equal the single-char type exactly.
            String cardType = msg[12];
            Bitmap bmp = ImageConvertUtil.getBitmap(photo);
            // msg[3] is cut 4-2-2, so "19900102" becomes "1990年01月02日".
            String birth = msg[3].substring(0, 4) + "年" + msg[3].substring(4, 6) + "月" + msg[3].substring(6, 8) + "日";
            // 65535 means no match; the switch tests hashCode (32 for " ", 74 for "J") and then
            // confirms with equals, setting 0 or 1.
            char c = 65535;
            switch (cardType.hashCode()) {
                case 32:
                    if (cardType.equals(" ")) {
                        c = 0;
                        break;
                    }
                    break;
                case 74:
                    if (cardType.equals("J")) {
                        c = 1;
                        break;
                    }
                    break;
            }
            // Type " " fills only the fields common to both card types.
            if (c == 0) {
                IdCard idCard = new IdCard();
                idCard.setId(cardNum);
                idCard.setName(name);
                idCard.setAddress(company);
                idCard.setStartDate(expiredStart);
                idCard.setEndDate(expiredEnd);
                idCard.setIssue(qianfaCompany);
                idCard.setBirthday(birth);
                idCard.setNation(nation);
                idCard.setSex(sex);
                idCard.setPhoto(bmp);
                return idCard;
            } else if (c == 1) {
                String passNum = msg[9];
                String issueNum = msg[10];
                IdCard idCard = new IdCard();
                idCard.setId(cardNum);
                idCard.setName(name);
                idCard.setAddress(company);
                idCard.setStartDate(expiredStart);
                idCard.setEndDate(expiredEnd);
                idCard.setIssue(qianfaCompany);
                idCard.setBirthday(birth);
                idCard.setNation(nation);
                idCard.setSex(sex);
                idCard.setPhoto(bmp);
                idCard.setPassportNum(passNum);
                idCard.setIssueCount(issueNum);
                return idCard;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.handler != null) {
                this.handler.sendMessage(this.handler.obtainMessage(READ_FAIL, Constants_info.READCARD_FAIL, 0, "读卡失败"));
            }
        }
        // Reached after the catch, or when the type is neither " " nor "J".
        return null;
    }

    /**
     * Clears the loop flag and drops messages already queued, then queues close and shuts the pool
     * down; shutdown still runs queued tasks, so close does execute. A pass that is still in
     * progress can post one more message after this returns.
     */
    public void stopRead() {
        try {
            this.isRuning = false;
            this.handler.removeCallbacksAndMessages(null);
            this.readThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (usbHidDevice != null) {
                        usbHidDevice.close();
                    }
                }
            });
            this.readThreadExecutor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

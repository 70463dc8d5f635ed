/*
 * Connects to a USB HID card reader and polls it for card data, reporting results to a
 * ReadCardListener. The constructor builds a Handler and a cached thread pool, then init opens the
 * device on a pool thread, retrying every five seconds while that throws. readCard adds one
 * polling loop to the same pool, which sends success or fail messages to the Handler so the
 * listener is called on the Handler's looper. The plain boolean flags are shared between the
 * caller's thread, the pool threads and the main-looper callbacks. releaseApi ends the loop,
 * closes the device and shuts the pool down.
 */
package com.vallerex.otgNfc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.vallerex.common.Constants_info;
import com.vallerex.common.listener.ReadCardListener;
import com.vallerex.common.util.Codeutil;
import com.vallerex.netty.entry.IdCardSimpleInfo;
import com.vallerex.netty.entry.Info;
import com.vallerex.zrgknfcotg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleReadCardApiOtg {
    Context context;
    UsbHidDevice usbHidDevice;
    /**
     * Set only by the connected callback; once true, initDevice does nothing.
     */
    boolean deviceInited = false;
    /**
     * Keeps the polling loop running; only releaseApi clears it.
     */
    boolean sendHeart = true;
    /**
     * Never reset to false, so one instance starts its polling loop at most once.
     */
    boolean readCardThreadIsRunning = false;
    boolean loopReadFlag = false;
    /**
     * Read on every successful poll, so it can be switched while the loop runs.
     */
    boolean isVoiceOpen = false;

    public void setLoopReadFlag(boolean flag) {
        this.loopReadFlag = flag;
    }

    public void setVoiceOpen(boolean isVoiceOpen) {
        this.isVoiceOpen = isVoiceOpen;
    }


    ReadCardListener usbReadCardListener;

    Handler handler;
    ExecutorService readThreadExecutor;

    public SimpleReadCardApiOtg(Context context, ReadCardListener readCardListener) {
        this.context = context;
        usbReadCardListener = readCardListener;
        // The no-argument Handler binds to the looper of the thread running the constructor, which
        // must have one; message codes not listed are ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case Constants_info.READCARD_FAIL:
                        readCardListener.onReadCardFail(Constants_info.TYPE_OTGNFC, Constants_info.READCARD_FAIL, "");
                        break;
                    case Constants_info.READCARD_STATE_INIT_FAIL:
                        readCardListener.onReadCardStateChanged(Constants_info.TYPE_OTGNFC, Constants_info.READCARD_STATE_INIT_FAIL, "");
                        break;
                    case Constants_info.READCARD_STATE_INIT_SUCCESS:
                        readCardListener.onReadCardStateChanged(Constants_info.TYPE_OTGNFC, Constants_info.READCARD_STATE_INIT_SUCCESS, "");
                        break;
                    case Constants_info.READCARD_SUCCESS:
                        // The object is the Info built by the polling loop.
                        readCardListener.onReadCardSuccess(Constants_info.TYPE_OTGNFC, null, (Info) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
        readThreadExecutor = Executors.newCachedThreadPool();
        init();
    }

    private void init() {
        // After closeDevice shuts the pool down, no further attempt is queued.
        if (!readThreadExecutor.isShutdown()) {
            readThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        initDevice();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Report the failure, wait five seconds on this pool thread, then queue
                        // another attempt; this repeats until initDevice returns without throwing.
                        handler.sendMessage(handler.obtainMessage(Constants_info.READCARD_STATE_INIT_FAIL, false));
                        SystemClock.sleep(5000);
                        init();
                    }
                }
            });
        }
    }

    private void initDevice() {
        if (!deviceInited) {
            // Takes the first HID interface that matches these ids, or null when none matches.
            usbHidDevice = UsbHidDevice.factory(context, 0xC216, 0x0102);
            // Registers the attach and detach receiver before open, which registers the permission
            // receiver; close later unregisters both.
            usbHidDevice.regReceiver(context);
            usbHidDevice.open(context, new OnUsbDeviceListener() {
                @Override
                public void onUsbHidDeviceConnected(UsbHidDevice dev) {
                    Log.i("lbw", "===read onUsbHidDeviceConnected");
                    // Runs on the main looper, since UsbHidDevice posts its callbacks there.
                    deviceInited = true;
                    handler.sendMessage(handler.obtainMessage(Constants_info.READCARD_STATE_INIT_SUCCESS, true));
                }

                @Override
                public void onUsbHidDeviceConnectFailed(UsbHidDevice dev) {
                    // A failure reported through this callback does not start a retry; only
                    // exceptions do.
                    handler.sendMessage(handler.obtainMessage(Constants_info.READCARD_STATE_INIT_FAIL, false));
                }
            });
        }
    }

    /**
     * 开始读卡
     */
    public void readCard() {
        if (readCardThreadIsRunning)
            return;
        readCardThreadIsRunning = true;
        readThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Polls every 200 ms; while no device object exists, each pass only sleeps.
                while (sendHeart) {
                    if (usbHidDevice != null) {
                        IdCardSimpleInfo cardInfo = zrgknfcotg.getSimpleInfo(usbHidDevice);
                        if (cardInfo != null) {
                            Info info = new Info(new byte[]{0x01}, "1");
                            // Both ids are hex strings of byte ranges cut from the raw card fields
                            // by Codeutil.subBytes.
                            info.setCurrentDN(Codeutil.bytesToHexString(Codeutil.subBytes(cardInfo.getDnCode(), 2, 16)));
                            info.setCurrentUid(Codeutil.bytesToHexString(Codeutil.subBytes(cardInfo.getUid(), 2, 8)));
                            if (isVoiceOpen) {
                                zrgknfcotg.openVoice(usbHidDevice);
                            }
                            handler.sendMessage(handler.obtainMessage(Constants_info.READCARD_SUCCESS, info));
                        } else {
                            // While no card is read, the listener gets a fail call about every 200
                            // ms.
                            handler.sendMessage(handler.obtainMessage(Constants_info.READCARD_FAIL));
                        }
                    }
                    SystemClock.sleep(200);
                }
            }
        });
    }


    public void closeDevice() {
        // Drops queued results so the listener gets no stale calls after closing.
        handler.removeCallbacksAndMessages(null);
        // Closing runs on a pool thread, and the pool is shut down only afterwards, so this task
        // is not refused; a polling task already running goes on until sendHeart is false.
        readThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (usbHidDevice != null)
                    usbHidDevice.close(context);
                readThreadExecutor.shutdown();
            }
        });
    }

    public void releaseApi() {
        // Clears the loop flag first so the polling thread ends its loop.
        sendHeart = false;
        closeDevice();
        // Clears messages again, since the polling thread may post one more between closeDevice's
        // clear and the end of its loop.
        handler.removeCallbacksAndMessages(null);
    }


}

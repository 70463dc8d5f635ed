/*
 * Polls an IC card reader over a serial port at 115200 baud and reports card numbers to a
 * ReadIcCardListener on the thread that called readCard. readCard builds a Handler, opens the port
 * once, and starts a worker thread that calls readIcCard over and over while the volatile
 * openReadCard flag is set. Each pass writes the read command, waits, parses the reply and posts a
 * message, which the Handler turns into a listener callback. stopRead clears the flag, drops
 * pending messages and closes the streams and port, so the next readCard opens them again.
 */
package com.vallerex.serialport;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.vallerex.common.listener.ReadIcCardListener;
import com.vallerex.common.util.Codeutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 功能描述：读取Ic的工具类
 */
public class ReadIcCardApiSerialPort implements ICshtReadIcCardApi {
    private InputStream mInputStream;    // 串口输入流
    private OutputStream mOutputStream;    // 串口输出流
    /**
     * Last reported card number. A card is reported again only after a failed read or an exception
     * resets this to empty, so a card held on the reader gives one success callback.
     */
    private String tempIcCardNum = "";    // 暂时存储Ic号码
    private int Readflage = -99;    // Ic默认失败
    private IDSerialPort mSerialPort;    // 串口

    private Handler handler;    // 发送Message

    private volatile ReadIcCardThread readCardThread;    // 循环读取线程

    // 读Ic指令
    private byte[] cmd_readIc = new byte[]{(byte) 0xAA, 0x00, 0x03,
            0x25, 0x26, 0x00, 0x00, (byte) 0xBB};

    /**
     * Loop condition for the worker thread. It is volatile because readCard and stopRead write it
     * from the caller's thread while the worker reads it.
     */
    private volatile boolean openReadCard = false;

    Context mcontext;    // 上下文

    // 初始化串口
    private void initDevice(Context mContext, String serialPortNo) {
        // Opens the port only once. Later readCard calls reuse the open streams until stopRead
        // sets mSerialPort back to null.
        if (mSerialPort == null) {
            try {
                mSerialPort = new IDSerialPort(mContext, new File("/dev/" + serialPortNo), 115200, 0);
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
            } catch (Exception e) {
                // If opening fails, the streams stay null. The first readIcCard pass then clears
                // openReadCard, so the worker exits without any callback.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void readCard(Context mContext, final ReadIcCardListener readIcCardListener, String serialPortNo) {
        // The flag is set before the thread starts so that its while loop runs.
        openReadCard = true;

        // 消息处理机制
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The Handler is created with no Looper argument, so it dispatches on the Looper
                // of the thread that called readCard, and that thread needs one. what 0 means
                // failure with error code 0; what 1 carries the card number in obj.
                switch (msg.what) {
                    case 0:    // 读取Ic卡失败
                        readIcCardListener.onReadIcCardError(0);
                        break;
                    case 1:    // 读取Ic卡成功
                        readIcCardListener.onReadIcCardSuccess((String) msg.obj);
                        break;
                }
            }
        };

        this.mcontext = mContext;    // 保存上下文

        initDevice(mContext, serialPortNo);    // 串口初始化

        // 读取Ic主线程
        if (readCardThread != null && readCardThread.isAlive()) {
            // A still-running earlier worker is interrupted and its reference dropped before the
            // new worker starts.
            readCardThread.interrupt();
            readCardThread = null;
        }
        readCardThread = new ReadIcCardThread(handler);
        readCardThread.start();

    }

    @Override
    public void stopRead() {
        // Clearing the flag ends the worker loop after its current pass. Emptying tempIcCardNum
        // makes the next session report the first card, even if it is the same one.
        openReadCard = false;
        tempIcCardNum = "";
        if (readCardThread != null) {
            readCardThread.interrupt();
            readCardThread = null;
        }

        if (handler != null) {
            // Drops messages the worker has already queued, so no callback arrives after stopping.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (mOutputStream != null) {
            try {
                mOutputStream.flush();
                mOutputStream.close();
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSerialPort != null) {
            // Nulling the port lets the next readCard open it again through initDevice.
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    // 读取Ic卡
    private void readIcCard() {
        Handler handler = this.handler; // stopRead may clear the field during this pass
        try {
            // Missing streams mean the port never opened. Clearing the flag ends the worker loop
            // instead of retrying.
            if (handler == null || mInputStream == null || mOutputStream == null) {
                Readflage = -2;
                openReadCard = false;
                return;
            }
            // Discards stale bytes in the input so that the reply read below belongs to this
            // command.
            if (mInputStream.available() > 0) {
                byte[] b = new byte[mInputStream.available()];
                mInputStream.read(b);
            }
            mOutputStream.write(cmd_readIc);
            // Fixed 200 ms wait for the reply. If nothing has arrived by then, the pass ends
            // silently and the loop sends the command again.
            Thread.sleep(200);
            if (mInputStream.available() > 0) {
                byte[] recData = new byte[mInputStream.available()];
                mInputStream.read(recData);
                // A reply whose third byte is 0x06 is taken as a card read. The number is the four
                // bytes at indexes 5 to 8, turned into a hex string by Codeutil.
                if (recData[2] == 0x06) {
                    String cardNum = Codeutil.bytesToHexString(Codeutil.subBytes(recData, 5, 4));
                    // A success callback is sent only when the number differs from the last one
                    // reported.
                    if (!tempIcCardNum.equals(cardNum)) {
                        tempIcCardNum = cardNum;
                        handler.sendMessage(handler.obtainMessage(1, cardNum));
                    }
                } else {
                    // Any other reply resets the remembered number and reports failure, so the
                    // next good read is reported even for the same card.
                    tempIcCardNum = "";
                    handler.sendEmptyMessage(0);
                }
            }
        } catch (Exception e) {
            // Exceptions are reported as failure and reset the remembered number. This includes a
            // reply too short for the index reads above.
            tempIcCardNum = "";
            handler.sendEmptyMessage(0);
            e.printStackTrace();
        }
    }

    public String getVersion() {
        return "1.78";
    }

    private class ReadIcCardThread extends Thread {
        Handler handler;

        public ReadIcCardThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();
            // Passes run back to back with no delay beyond the 200 ms wait inside readIcCard.
            while (openReadCard && readCardThread == this) {
                readIcCard();
            }
        }
    }
}

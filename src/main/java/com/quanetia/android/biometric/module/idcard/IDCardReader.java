/*
 * Drives a card reader through either the transport device inherited from BiometricDevice or a
 * native SDTAPIService handle, and turns its replies into IDCardInfo or IDPRPCardInfo records and
 * raw IC-card data. Every public command takes deviceLock and builds a request in a shared send
 * object. It then passes that object to controlDevice or ic_controlDevice, which pick a USB, HID
 * or serial exchange by transport type and fill the shared reply object. The caller checks a
 * status byte against its success value and copies the payload out. When mbLibusb is set, the
 * ID-card commands call SDTAPIService with mHandle instead, so open must succeed before any
 * command, and close then destroy end the session.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.biometric.SDTAPIService;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Map;

public class IDCardReader extends BiometricDevice implements
		IDCardReaderInterface {
	/**
	 * Default vendor and product IDs; open uses them only when the host API is off, and
	 * setUsedHostAPI replaces them in that case.
	 */
	private int VID = 0x0400, PID = 0xC35A;
	/**
	 * Guards the shared buffers and send/reply objects below; every public command holds it for
	 * the whole request and reply, so two threads never interleave packets in mInBuffer or
	 * mOutBuffer.
	 */
	protected Object deviceLock = new Object();
	private String version = "NIDReader 2.0.21	" + "20180820";
	private IDCardInfo mIDCardInfo = null;
	private IDPRPCardInfo mPRPIDCardInfo = null;
	private SerialPort mSerialPort;

	/**
	 * -1 means no baud rate was set. SetBaudRate stores only positive values, so once set it never
	 * returns to -1; with a USB transport a set rate makes open configure the link and makes every
	 * IC-card command refuse with -20011.
	 */
	private int BaudRate = -1;

	/**
	 * When true, ID-card commands go through SDTAPIService with mHandle instead of the packet
	 * path. The MF_, ISO, DN-code and bank-card commands never read this flag.
	 */
	private boolean mbLibusb = false;
	private boolean mbUSBHostAPI = true;
	/**
	 * Native handle from SDTAPIService.OpenDevice; 0 means not opened, and the libusb branches of
	 * each command then throw with -20001.
	 */
	private long mHandle = 0;

	/**
	 * Reply assembly buffer, also where readCard_Imp's libusb path receives card data; its 4096
	 * size caps the frame length the serial loops accept.
	 */
	private byte[] mOutBuffer = new byte[4096];
	/**
	 * Holds the encoded request: packet writes the frame here and this is the buffer sent to the
	 * device.
	 */
	private byte[] mInBuffer = new byte[4096];
	/**
	 * Scratch buffer for draining stale bytes before a request and for each chunk the serial loops
	 * read before appending it to mOutBuffer.
	 */
	private byte[] mTempBuffer = new byte[4096];

	/**
	 * Request and reply objects shared by every command; each command resets them through
	 * freeIDCardData or freeICCardData before building its request, so they must only be touched
	 * while holding deviceLock.
	 */
	IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
	IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
	ICCardReaderSendData icCardReaderSendData = new ICCardReaderSendData();
	ICCardReaderRetData icCardReaderRetData = new ICCardReaderRetData();

	public IDCardReader(Context context, TransportType type,
			Map<String, Object> params) {
		super(context, type, params);
	}

	/**
	 * Called at the start of each ID-card command so values from the previous exchange are not
	 * carried into the new request or mistaken for its reply.
	 */
	private void freeIDCardData() {
		idCardReaderSendData.free();
		idCardReaderRetData.free();
	}

	private void freeICCardData() {
		icCardReaderSendData.free();
		icCardReaderRetData.free();
	}

	/**
	 * Returns the record set by the latest readCard_Imp; it is null before any read, after a
	 * failed read, or when the last card was type 2, because readCard_Imp clears both fields
	 * first.
	 */
	public IDCardInfo getLastIDCardInfo() {
		return mIDCardInfo;
	}

	/**
	 * Counterpart for type-2 cards; null unless the last read classified the card as type 2.
	 */
	public IDPRPCardInfo getLastPRPIDCardInfo() {
		return mPRPIDCardInfo;
	}

	public void setLibusbFlag(boolean flag) {
		this.mbLibusb = flag;
	}

	/**
	 * Turning the host API off makes open use SDTAPIService.OpenDevice with the given IDs and
	 * forces mbLibusb on, so all ID-card commands then use the native handle. Turning it on leaves
	 * VID, PID and mbLibusb as they were.
	 */
	public void setUsedHostAPI(boolean flag, int vid, int pid) {
		this.mbUSBHostAPI = flag;
		if (!mbUSBHostAPI) {
			VID = vid;
			PID = pid;
			mbLibusb = true;
		}
	}

	@Override
	public void open(int deviceIndex) throws IDCardReaderException {
		// Power on the RFID module over the serial port before opening the reader
		try {
			// Any failure in this block is printed and ignored, so open continues to the transport
			// even if power-on fails; the 500 ms pause comes between power-on and opening the
			// transport.
			mSerialPort = new SerialPort(12, 115200, 0);
			mSerialPort.rfid_poweron();
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (deviceLock) {
			try {
				// With the host API there are three cases: libusb on a USB transport opens a
				// native handle from the USB connection's descriptor and bus address, a set baud
				// rate configures the link and drains it, otherwise only the transport is opened.
				// Without the host API only the native handle is opened, from VID and PID.
				if (mbUSBHostAPI) {
					transportDevice.init();
					transportDevice.open(deviceIndex);
					if (mbLibusb
							&& transportDevice.getType() == TransportType.USB) {
						// Single-element arrays serve as out-parameters that
						// getUsbConnectionConfig fills.
						int[] fd = new int[1], vid = new int[1], pid = new int[1], busNum = new int[1], devAdress = new int[1];
						transportDevice.getUsbConnectionConfig(deviceIndex, fd,
								vid, pid, busNum, devAdress);
						mHandle = SDTAPIService.OpenDevice(fd[0], vid[0],
								pid[0], busNum[0], devAdress[0]);
						if (0 == mHandle) {
							LogHelper
									.e("Open idcardreader failed, because libusb open failed");
							throw IDCardReaderException
									.openIDCardReaderFailed(-30001);
						}
					} else if (BaudRate != -1) {
						// After the rate is set, one read of up to 4096 bytes with a 1 s timeout
						// discards whatever the device sent before the first command; temp holds
						// 8192 bytes but only 4096 are requested.
						transportDevice.SetConfigUsb(0, BaudRate);
						byte[] temp = new byte[8192];
						transportDevice.read(deviceIndex, temp, 4096, 1000);
					}
				} else {
					// No file descriptor exists on this path, so -1 and zero bus number and
					// address are passed along with VID and PID.
					mHandle = SDTAPIService.OpenDevice(-1, VID, PID, 0, 0);
					if (0 == mHandle) {
						LogHelper
								.e("Open idcardreader failed, because libusb open failed");
						throw IDCardReaderException
								.openIDCardReaderFailed(-30001);
					}
				}
			} catch (BiometricTransportException e) {
				// Transport errors are rethrown as an open failure that carries the transport's
				// own error code.
				LogHelper.e("Open idcardreader " + deviceIndex
						+ " failed!Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				throw IDCardReaderException.openIDCardReaderFailed(e
						.getErrorCode());

			}
		}
	}

	@Override
	public void close(int deviceIndex) throws IDCardReaderException {
		// Teardown order: the native handle first, then the transport if it was opened through the
		// host API, then serial port 12 (if open powered it on) is closed and powered off and a
		// port 11 object is created only to be closed. mHandle is zeroed in every case, so later libusb commands throw
		// -20001 rather than use a closed handle.
		synchronized (deviceLock) {
			try {
				if (mbLibusb) {
					if (0 != mHandle) {
						SDTAPIService.CloseDevice(mHandle);
					}
				}

				mHandle = 0;
				if (mbUSBHostAPI) {
					transportDevice.close(deviceIndex);
					transportDevice.free(deviceIndex);
				}
				if (mSerialPort != null) { // null when power-on failed in open
					mSerialPort.close(12);
					mSerialPort.rfid_poweroff();
				}
				mSerialPort = new SerialPort(11, 115200, 0);
				mSerialPort.close(11);
			} catch (BiometricTransportException e) {
				LogHelper.e("Close idcardreader " + deviceIndex
						+ " failed!Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				throw IDCardReaderException.closeIDCardReaderFailed(e
						.getErrorCode());
			} catch (SecurityException e) {
				// SecurityException and IOException from the serial steps are printed, not
				// rethrown, so close returns normally even if the port shutdown failed.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Chooses the exchange by transport type: USB, USB HID, or any other type treated as serial.
	 * Each path reports failures by throwing IDCardReaderException (HID and serial with -20012).
	 */
	private void controlDevice(int deviceIndex,
			IDCardReaderSendData idCardReaderSendData,
			IDCardReaderRetData idCardReaderRetData, int writeTimeout)
			throws IDCardReaderException {
		if (transportDevice.getType() == TransportType.USB)
			controlDevice_usb(deviceIndex, idCardReaderSendData,
					idCardReaderRetData, writeTimeout);
		else {
			if (transportDevice.getType() == TransportType.USBHID) {
				if (!controlDevice_HID(deviceIndex, idCardReaderSendData,
						idCardReaderRetData, writeTimeout))
					throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
			} else if (!controlDevice_serial(deviceIndex, idCardReaderSendData,
						idCardReaderRetData, writeTimeout))
				throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
		}

	}

	/**
	 * Same dispatch for IC-card requests but with no HID branch: every non-USB transport uses the
	 * serial exchange.
	 */
	private void ic_controlDevice(int deviceIndex,
			ICCardReaderSendData icCardReaderSendData,
			ICCardReaderRetData icCardReaderRetData, int writeTimeout)
			throws IDCardReaderException {
		if (transportDevice.getType() == TransportType.USB)
			ic_controlDevice_usb(deviceIndex, icCardReaderSendData,
					icCardReaderRetData, writeTimeout);
		else if (!ic_controlDevice_serial(deviceIndex, icCardReaderSendData,
					icCardReaderRetData, writeTimeout))
			throw IDCardReaderException.controlIDCardDeviceFailed(-20012);

	}

	/**
	 * One request-reply round trip over USB; writeTimeout bounds both the write and the single
	 * read that must deliver the whole reply.
	 */
	private void controlDevice_usb(int deviceIndex,
			IDCardReaderSendData idCardReaderSendData,
			IDCardReaderRetData idCardReaderRetData, int writeTimeout)
			throws IDCardReaderException {
		// Both buffers are zeroed so bytes left from an earlier, longer reply cannot be parsed as
		// part of this one.
		Arrays.fill(mTempBuffer, (byte) 0);
		Arrays.fill(mOutBuffer, (byte) 0);

		try {
			// A 5 ms read drains stale bytes; its failure is printed and ignored so the request is
			// still sent.
			transportDevice.read(deviceIndex, mTempBuffer, 4096, 5);
		} catch (BiometricTransportException e1) {
			e1.printStackTrace();
		}

		try {
			// The length is taken before packet writes the frame into mInBuffer; if packet fails,
			// -20004 is thrown before anything is sent.
			int writeLen = idCardReaderSendData.getPacketLen();
			if (!idCardReaderSendData.packet(mInBuffer)) {
				LogHelper.e("controlDevice faile! Reason: invalid data");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20004);
			}
			transportDevice.write(deviceIndex, mInBuffer, writeLen,
					writeTimeout);

			int readLen = transportDevice.read(deviceIndex, mOutBuffer, 4096,
					writeTimeout);
			// Zero bytes within writeTimeout counts as a timeout (-20012); a partial reply is not
			// retried and goes straight to unPacket.
			if (readLen == 0) {
				LogHelper.e("controlDevice faile! Reason: read timeout");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20012);
			}
			ToolUtils.outputHexString(mOutBuffer);

			if (!idCardReaderRetData.unPacket(mOutBuffer)) {
				LogHelper.e("controlDevice faile! Reason: unpacket fail");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20004);
			}

			// The checksum recomputed from the parsed reply must equal the one received, else
			// -20005.
			if (idCardReaderRetData.calcCheckSum() != idCardReaderRetData
					.getChecksum()) {
				LogHelper.e("controlDevice faile! Reason: wrong checksum");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20005);
			}
		} catch (BiometricTransportException e) {
			// Transport errors from the write or read are rethrown with the transport's error
			// code.
			LogHelper.e("controlDevice " + deviceIndex + " failed!Reason: "
					+ e.getMessage() + "Internal error code: "
					+ e.getErrorCode());
			throw IDCardReaderException.controlIDCardDeviceFailed(e
					.getErrorCode());
		}
	}

	/**
	 * Same steps as controlDevice_usb for the IC-card request and reply types, whose methods are
	 * named Packet and UnPacket.
	 */
	private void ic_controlDevice_usb(int deviceIndex,
			ICCardReaderSendData icCardReaderSendData,
			ICCardReaderRetData icCardReaderRetData, int writeTimeout)
			throws IDCardReaderException {
		Arrays.fill(mTempBuffer, (byte) 0);
		Arrays.fill(mOutBuffer, (byte) 0);

		try {
			transportDevice.read(deviceIndex, mTempBuffer, 4096, 5);
		} catch (BiometricTransportException e1) {
			e1.printStackTrace();
		}

		try {
			int writeLen = icCardReaderSendData.getPacketLen();
			if (!icCardReaderSendData.Packet(mInBuffer)) {
				LogHelper.e("controlDevice faile! Reason: invalid data");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20004);
			}
			transportDevice.write(deviceIndex, mInBuffer, writeLen,
					writeTimeout);

			int readLen = transportDevice.read(deviceIndex, mOutBuffer, 4096,
					writeTimeout);
			if (readLen == 0) {
				LogHelper.e("controlDevice faile! Reason: read timeout");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20012);
			}
			ToolUtils.outputHexString(mOutBuffer);

			if (!icCardReaderRetData.UnPacket(mOutBuffer)) {
				LogHelper.e("controlDevice faile! Reason: unpacket fail");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20004);
			}

			if (icCardReaderRetData.calcCheckSum() != icCardReaderRetData
					.getChecksum()) {
				LogHelper.e("controlDevice faile! Reason: wrong checksum");
				throw IDCardReaderException
						.controlIDCardDeviceFailed(-20005);
			}
		} catch (BiometricTransportException e) {
			LogHelper.e("controlDevice " + deviceIndex + " failed!Reason: "
					+ e.getMessage() + "Internal error code: "
					+ e.getErrorCode());
			throw IDCardReaderException.controlIDCardDeviceFailed(e
					.getErrorCode());
		}
	}

	/**
	 * Drains up to the whole scratch buffer with a 10 ms timeout before a serial or HID request,
	 * ignoring errors.
	 */
	private void reset_port(int deviceIndex) {
		try {
			transportDevice.read(deviceIndex, mTempBuffer,
					mTempBuffer.length, 10);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false instead of throwing on a transport error, so the serial loops can bail out
	 * with a boolean.
	 */
	private boolean send_buffer(int deviceIndex, byte[] sendBuffer,
			int writeLen, int writeTimeout) {
		try {
			transportDevice.write(deviceIndex, sendBuffer, writeLen,
					writeTimeout);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the byte count, or 0 on a transport error, so callers cannot tell an error from an
	 * empty read and simply keep polling until their deadline.
	 */
	private int read_buffer(int deviceIndex, byte[] replyBuffer, int readLen,
			int readTimeout2) {
		try {
			return transportDevice.read(deviceIndex, replyBuffer, readLen,
					readTimeout2);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Serial round trip that reassembles a reply arriving in pieces. Once 11 bytes are in,
	 * preGetDataLen gives the full frame length, and each later read asks only for what is still
	 * missing. The loop ends when that many bytes have arrived or writeTimeout ms have passed,
	 * whichever comes first.
	 */
	private boolean controlDevice_serial(int deviceIndex,
			IDCardReaderSendData idCardReaderSendData,
			IDCardReaderRetData idCardReaderRetData, int writeTimeout) {
		int writeLen = idCardReaderSendData.getPacketLen();
		if (!idCardReaderSendData.packet(mInBuffer)) {
			return false;
		}

		// Stale bytes are drained after packing but before sending, so they cannot be taken as the
		// start of this reply.
		reset_port(deviceIndex);

		// The write always uses 500 ms; writeTimeout here is the overall receive deadline, and
		// each read waits at most 200 ms.
		if (!send_buffer(deviceIndex, mInBuffer, writeLen, 500)) {
			return false;
		}
		long startTime = System.currentTimeMillis();
		int readLen = mTempBuffer.length;
		int allReadLen = 0;
		int readBufLen = 11;
		int mByteToReceive = 0;

		while (true && (System.currentTimeMillis() - startTime) < writeTimeout) {
			// The min keeps each read inside mOutBuffer. Example: after 17 bytes, preGetDataLen
			// returning 1295 sets readBufLen to 1295 and readLen to 1278, so the next read asks
			// for at most 1278 bytes.
			int recvLen = read_buffer(deviceIndex, mTempBuffer,
					Math.min(readLen, mOutBuffer.length - allReadLen), 200);
			if (recvLen > 0) {
				System.arraycopy(mTempBuffer, 0, mOutBuffer, allReadLen,
						recvLen);
				allReadLen += recvLen;
			}
			// The length is read once, as soon as the header is complete; a frame longer than
			// mOutBuffer (4096) returns false instead of overrunning the buffer.
			if (mByteToReceive == 0 && allReadLen >= readBufLen) {
				mByteToReceive = idCardReaderRetData.preGetDataLen(mOutBuffer);
				if (mByteToReceive > mOutBuffer.length) {
					return false;
				}
				readBufLen = mByteToReceive;
			}
			// Until the length is known, readLen stays at the full scratch size, so the first
			// reads can take everything already available.
			if (recvLen > 0 && mByteToReceive > 0) {
				readLen = readBufLen - allReadLen;
			}

			if (allReadLen >= readBufLen) {
				break;
			}
		}
		// If the deadline passed with fewer bytes than expected, unPacket is skipped and the
		// result is false.
		if (allReadLen >= readBufLen) {
			if (idCardReaderRetData.unPacket(mOutBuffer)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * HID form of the serial loop: the request uses the HID packet layout, a 6-byte header
	 * suffices for preGetHIDDataLen, and unPacketHID parses the finished frame.
	 */
	private boolean controlDevice_HID(int deviceIndex,
			IDCardReaderSendData idCardReaderSendData,
			IDCardReaderRetData idCardReaderRetData, int writeTimeout) {
		int writeLen = idCardReaderSendData.getHIDPacketLen();
		if (!idCardReaderSendData.packetHID(mInBuffer)) {
			return false;
		}

		reset_port(deviceIndex);

		if (!send_buffer(deviceIndex, mInBuffer, writeLen, 500)) {
			return false;
		}
		long startTime = System.currentTimeMillis();
		int readLen = mTempBuffer.length;
		int allReadLen = 0;
		int readBufLen = 6;
		int mByteToReceive = 0;

		while (true && (System.currentTimeMillis() - startTime) < writeTimeout) {
			int recvLen = read_buffer(deviceIndex, mTempBuffer,
					Math.min(readLen, mOutBuffer.length - allReadLen), 200);
			if (recvLen > 0) {
				System.arraycopy(mTempBuffer, 0, mOutBuffer, allReadLen,
						recvLen);
				allReadLen += recvLen;
			}
			if (mByteToReceive == 0 && allReadLen >= readBufLen) {
				mByteToReceive = idCardReaderRetData
						.preGetHIDDataLen(mOutBuffer);
				if (mByteToReceive > mOutBuffer.length) {
					return false;
				}
				readBufLen = mByteToReceive;
			}
			if (recvLen > 0 && mByteToReceive > 0) {
				readLen = readBufLen - allReadLen;
			}

			if (allReadLen >= readBufLen) {
				break;
			}
		}
		if (allReadLen >= readBufLen) {
			if (idCardReaderRetData.unPacketHID(mOutBuffer)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * IC-card form of the serial loop: the header is 6 bytes, PreGetLen gives the frame length and
	 * UnPacket parses it.
	 */
	private boolean ic_controlDevice_serial(int deviceIndex,
			ICCardReaderSendData icCardReaderSendData,
			ICCardReaderRetData icCardReaderRetData, int writeTimeout) {
		int writeLen = icCardReaderSendData.getPacketLen();
		if (!icCardReaderSendData.Packet(mInBuffer)) {
			return false;
		}

		reset_port(deviceIndex);

		if (!send_buffer(deviceIndex, mInBuffer, writeLen, 500)) {
			return false;
		}
		long startTime = System.currentTimeMillis();
		int readLen = mTempBuffer.length;
		int allReadLen = 0;
		int readBufLen = 6;
		int mByteToReceive = 0;

		while (true && (System.currentTimeMillis() - startTime) < writeTimeout) {
			int recvLen = read_buffer(deviceIndex, mTempBuffer,
					Math.min(readLen, mOutBuffer.length - allReadLen), 200);
			if (recvLen > 0) {
				System.arraycopy(mTempBuffer, 0, mOutBuffer, allReadLen,
						recvLen);
				allReadLen += recvLen;
			}
			if (mByteToReceive == 0 && allReadLen >= readBufLen) {
				mByteToReceive = icCardReaderRetData.PreGetLen(mOutBuffer);
				if (mByteToReceive > mOutBuffer.length) {
					return false;
				}
				readBufLen = mByteToReceive;
			}
			if (recvLen > 0 && mByteToReceive > 0) {
				readLen = readBufLen - allReadLen;
			}

			if (allReadLen >= readBufLen) {
				break;
			}
		}
		if (allReadLen >= readBufLen) {
			if (icCardReaderRetData.UnPacket(mOutBuffer)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Success is status (byte) 0x90, that is -112, as tested in readCard_Imp. Any other status s
	 * becomes error code -21000 - s; for example a status of (byte) 0x91, that is -111, gives
	 * -20889.
	 */
	@Override
	public boolean reset(int deviceIndex) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (mbLibusb) {
				if (0 == mHandle) {
					throw IDCardReaderException.resetIDCardDeviceFailed(-20001);
				}
				// The native result is narrowed to a byte before the comparison, so only its low 8
				// bits decide success and feed the error code.
				byte ret = (byte) SDTAPIService.Reset(mHandle);
				if (ret == (byte) 0x90) {
					return true;
				}
				throw IDCardReaderException
						.resetIDCardDeviceFailed(-21000 - ret);
			} else {
				try {
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x10);
					idCardReaderSendData.setPara((byte) 0xFF);
					controlDevice(deviceIndex, idCardReaderSendData,
							idCardReaderRetData, 2000);
					byte ret = idCardReaderRetData.getSw3();
					if (ret == (byte) 0x90) {
						return true;
					}
					// This throw is caught by the catch below, logged, and rethrown through
					// resetIDCardDeviceFailed with the same code, so callers see one exception
					// type for both exchange and status failures.
					throw IDCardReaderException
							.resetIDCardDeviceFailed(-21000 - ret);

				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiReset " + deviceIndex
							+ " failed!Reason: " + e.getMessage()
							+ "Error code: " + e.getErrorCode()
							+ "Internal error code: "
							+ e.getInternalErrorCode());
					throw IDCardReaderException.resetIDCardDeviceFailed(e
							.getErrorCode());
				}
			}
		}
	}

	/**
	 * Same pattern as reset, with command 0x11 on the packet path and SDTAPIService.Status on the
	 * libusb path; true only on status 0x90.
	 */
	@Override
	public boolean getStatus(int deviceIndex) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (mbLibusb) {
				if (0 == mHandle) {
					throw IDCardReaderException
							.getstatusIDCardDeviceFailed(-20001);
				}
				byte ret = (byte) SDTAPIService.Status(mHandle);
				if (ret == (byte) 0x90) {
					return true;
				}
				throw IDCardReaderException
						.getstatusIDCardDeviceFailed(-21000 - ret);
			}
			try {
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x11);
				idCardReaderSendData.setPara((byte) 0xFF);
				controlDevice(deviceIndex, idCardReaderSendData,
						idCardReaderRetData, 2000);
				byte ret = idCardReaderRetData.getSw3();
				if (ret == (byte) 0x90) {
					return true;
				}
				throw IDCardReaderException
						.getstatusIDCardDeviceFailed(-21000 - ret);

			} catch (IDCardReaderException e) {
				LogHelper.e("sdtapiStatus " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.getstatusIDCardDeviceFailed(e
						.getErrorCode());
			}
		}
	}

	/**
	 * Returns the raw command-0x12 payload without formatting. It returns null in libusb mode and
	 * when the reply carries no data, and controlDevice exceptions reach the caller unwrapped.
	 */
	public byte[] getSAMIDBuffer(int deviceIndex)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			if (mbLibusb) {
				return null;
			}
			freeIDCardData();
			idCardReaderSendData.setCmd((byte) 0x12);
			idCardReaderSendData.setPara((byte) 0xFF);
			controlDevice(deviceIndex, idCardReaderSendData,
					idCardReaderRetData, 2000);

			byte ret = idCardReaderRetData.getSw3();
			if (ret == (byte) 0x90) {
				int datalen = idCardReaderRetData.getDataLen();
				if (datalen > 0) {
					byte[] tempData = new byte[datalen];
					idCardReaderRetData.getData(tempData);
					return tempData;
				}
				return null;
			}
			throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000
					- ret);
		}
	}

	@Override
	public String getSAMID(int deviceIndex) throws IDCardReaderException {

		synchronized (deviceLock) {
			if (mbLibusb) {
				if (0 == mHandle) {
					throw IDCardReaderException
							.getstatusIDCardDeviceFailed(-20001);
				}
				// strLen[0] passes the buffer capacity in and is read back as the string length;
				// the bytes are decoded with the platform default charset.
				byte[] samidStr = new byte[256];
				int[] strLen = new int[] { 256 };
				int ret = SDTAPIService.GetSAMIDStr(mHandle, samidStr, strLen);
				if ((byte) ret == (byte) 0x90) {
					return new String(samidStr, 0, strLen[0]);
				}
				throw IDCardReaderException
						.getstatusIDCardDeviceFailed(-21000 - ret);
			}

			try {
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x12);
				idCardReaderSendData.setPara((byte) 0xFF);
				controlDevice(deviceIndex, idCardReaderSendData,
						idCardReaderRetData, 2000);

				byte ret = idCardReaderRetData.getSw3();
				if (ret == (byte) 0x90) {
					// Needs at least 16 data bytes. Bytes 4-7, 8-11 and 12-15 are each read as a
					// little-endian 32-bit value, and the masks strip the sign extension that a
					// shifted Java byte carries. Example: bytes 01 02 00 00 give 0x0201, which is
					// 513.
					byte[] tempData = new byte[idCardReaderRetData.getDataLen()];
					idCardReaderRetData.getData(tempData);
					Formatter fmt = new Formatter();
					int dwCode1 = (((int) tempData[4]) & 0x000000ff)
							+ ((tempData[5] << 8) & 0x0000ff00)
							+ ((tempData[6] << 16) & 0x00ff0000)
							+ ((tempData[7] << 24) & 0xff000000);
					int dwCode2 = (((int) tempData[8]) & 0x000000ff)
							+ ((tempData[9] << 8) & 0x0000ff00)
							+ ((tempData[10] << 16) & 0x00ff0000)
							+ ((tempData[11] << 24) & 0xff000000);
					int dwCode3 = (((int) tempData[12]) & 0x000000ff)
							+ ((tempData[13] << 8) & 0x0000ff00)
							+ ((tempData[14] << 16) & 0x00ff0000)
							+ ((tempData[15] << 24) & 0xff000000);
					// Output order: byte 1, byte 0, byte 3 and byte 2 as signed decimals, then
					// dwCode1, a literal 000, dwCode2 and dwCode3, joined without separators;
					// bytes of 0x80 and above print as negative numbers.
					fmt.format("%d%d%d%d%d000%d%d", tempData[1], tempData[0],
							tempData[3], tempData[2], dwCode1, dwCode2,
							dwCode3);
					return fmt.toString();
				}
				throw IDCardReaderException
						.getstatusIDCardDeviceFailed(-21000 - ret);

			} catch (IDCardReaderException e) {
				LogHelper.e("sdtapiSAMID " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.getstatusIDCardDeviceFailed(e
						.getErrorCode());
			}
		}
	}

	/**
	 * Unlike the other ID-card commands, success here is status 0x9f rather than 0x90, on both
	 * paths; the cardSN buffer that FindIDCard fills is discarded.
	 */
	@Override
	public boolean findCard(int deviceIndex) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (mbLibusb) {
				if (mHandle == 0) {
					throw IDCardReaderException
							.findCardIDCardDeviceFailed(-20001);
				}
				byte[] cardSN = new byte[32];
				int ret = SDTAPIService.FindIDCard(mHandle, cardSN);
				if ((byte) ret == (byte) 0x9f) {
					return true;
				}
				throw IDCardReaderException
						.findCardIDCardDeviceFailed(-21000 - ret);
			}
			try {
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x20);
				idCardReaderSendData.setPara((byte) 0x01);
				controlDevice(deviceIndex, idCardReaderSendData,
						idCardReaderRetData, 2000);
				byte ret = idCardReaderRetData.getSw3();
				if (ret == (byte) 0x9f) {
					return true;
				}
				throw IDCardReaderException
						.findCardIDCardDeviceFailed(-21000 - ret);
			} catch (IDCardReaderException e) {
				LogHelper.e("sdtapiFind " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.findCardIDCardDeviceFailed(e
						.getErrorCode());
			}
		}
	}

	/**
	 * Uses command 0x20 with parameter 0x02, where findCard uses parameter 0x01; success on status 0x90.
	 */
	@Override
	public boolean selectCard(int deviceIndex) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (mbLibusb) {
				if (mHandle == 0) {
					throw IDCardReaderException
							.selectCardIDCardDeviceFailed(-20001);
				}
				byte[] cardSN = new byte[32];
				int ret = SDTAPIService.SelectIDCard(mHandle, cardSN);
				if ((byte) ret == (byte) 0x90) {
					return true;
				}
				throw IDCardReaderException
						.selectCardIDCardDeviceFailed(-21000 - ret);
			}

			try {
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x20);
				idCardReaderSendData.setPara((byte) 0x02);
				controlDevice(deviceIndex, idCardReaderSendData,
						idCardReaderRetData, 2000);
				byte ret = idCardReaderRetData.getSw3();
				if (ret == (byte) 0x90) {
					return true;
				}
				throw IDCardReaderException
						.selectCardIDCardDeviceFailed(-21000 - ret);
			} catch (IDCardReaderException e) {
				LogHelper.e("sdtapiSelect " + deviceIndex
						+ " failed!Reason: " + e.getMessage() + "Error code: "
						+ e.getErrorCode() + "Internal error code: "
						+ e.getInternalErrorCode());
				throw IDCardReaderException.selectCardIDCardDeviceFailed(e
						.getErrorCode());
			}
		}
	}

	/**
	 * Fills the first 8 bytes of cardSerialNum and the first 16 of cardData from a 24-byte reply.
	 * Null or too-short arrays make it return false before the device is touched.
	 */
	public boolean readCardManageNum(int deviceIndex, byte[] cardSerialNum,
			byte[] cardData) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (null == cardSerialNum || null == cardData
					|| cardSerialNum.length < 8 || cardData.length < 16) {
				return false;
			}
			if (mbLibusb) {
				if (mHandle == 0) {
					throw IDCardReaderException
							.ReadCardManageFaile(-20001);
				}
				byte[] cardSN = new byte[24];
				int ret = SDTAPIService.ReadCardManage(mHandle, cardSN);
				if ((byte) ret == (byte) 0x90) {
					System.arraycopy(cardSN, 0, cardSerialNum, 0, 8);
					System.arraycopy(cardSN, 8, cardData, 0, 0x10);
					return true;
				}
				throw IDCardReaderException
						.selectCardIDCardDeviceFailed(-21000 - ret);
			}

			try {
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x30);
				idCardReaderSendData.setPara((byte) 0x05);
				controlDevice(deviceIndex, idCardReaderSendData,
						idCardReaderRetData, 2000);
				byte ret = idCardReaderRetData.getSw3();

				if (ret == (byte) 0x90) {
					byte[] tempData = new byte[24];
					// Reply data is read into a 24-byte array, then split 8 + 16.
					idCardReaderRetData.getData(tempData);
					System.arraycopy(tempData, 0, cardSerialNum, 0, 8);
					System.arraycopy(tempData, 8, cardData, 0, 0x10);

					return true;
				}
				throw IDCardReaderException
						.selectCardIDCardDeviceFailed(-21000 - ret);
			} catch (IDCardReaderException e) {
				LogHelper.e("sdtapiSelect " + deviceIndex
						+ " failed!Reason: " + e.getMessage() + "Error code: "
						+ e.getErrorCode() + "Internal error code: "
						+ e.getInternalErrorCode());
				throw IDCardReaderException.ReadCardManageFaile(e
						.getErrorCode());
			}
		}
	}

	/**
	 * One read attempt that returns the card type and stores the parsed record in the matching
	 * last-info field: IDCardInfo for types 1 and 3, IDPRPCardInfo for type 2. It returns 0 when
	 * the type is not recognised or any IDCardReaderException occurs, which readCard's retry loop
	 * treats as no card yet. readmode 0 uses the base read with CheckType and unPacket, readmode 1
	 * the FP read with the Ext variants, and any other mode fails with -20011 and so returns 0.
	 */
	private int readCard_Imp(int deviceIndex, int readmode,
			IDCardInfo idCardInfo) {
		// Both fields are cleared first, so a failed attempt never leaves the previous card
		// visible through the getters.
		mIDCardInfo = null;
		mPRPIDCardInfo = null;
		int cardType = 0;
		try {
			if (mbLibusb) {
				if (0 == mHandle) {
					throw IDCardReaderException
							.readCardIDCardDeviceFailed(-20001);
				}
				// dataLen[0] carries the buffer capacity in and the received length out.
				int[] dataLen = new int[] { 4096 };
				int ret = -1;
				if (readmode == 0) {
					ret = SDTAPIService.ReadBaseMsgBuffer(mHandle,
							mOutBuffer, dataLen);
				} else if (readmode == 1) {
					ret = SDTAPIService.ReadBaseFPMsgBuffer(mHandle,
							mOutBuffer, dataLen);
				} else {
					throw IDCardReaderException
							.readCardIDCardDeviceFailed(-20011);
				}

				if ((byte) ret != (byte) 0x90) {
					throw IDCardReaderException
							.readCardIDCardDeviceFailed(-21000 - ret);
				}

				if (readmode == 0) {
					cardType = IDPRPCardInfo.CheckType(mOutBuffer,
							dataLen[0]);
					if (2 == cardType) {
						mPRPIDCardInfo = new IDPRPCardInfo();
						mPRPIDCardInfo.unPacket(mOutBuffer, dataLen[0]);
					} else if (1 == cardType || 3 == cardType) {
						// A caller-supplied IDCardInfo is filled in place and also becomes
						// mIDCardInfo, so the caller's object and getLastIDCardInfo are the same
						// instance.
						if (idCardInfo != null) {
							mIDCardInfo = idCardInfo;
						} else {
							mIDCardInfo = new IDCardInfo();
						}
						mIDCardInfo.setCardType(cardType);
						mIDCardInfo.unPacket(mOutBuffer, dataLen[0]);
					} else {
						return 0;
					}
				} else if (readmode == 1) {
					cardType = IDPRPCardInfo.CheckTypeEx(mOutBuffer,
							dataLen[0]);
					if (2 == cardType) {
						mPRPIDCardInfo = new IDPRPCardInfo();
						mPRPIDCardInfo.unPacketExt(mOutBuffer,
								dataLen[0]);
					} else if (1 == cardType || 3 == cardType) {
						if (idCardInfo != null) {
							mIDCardInfo = idCardInfo;
						} else {
							mIDCardInfo = new IDCardInfo();
						}
						mIDCardInfo.setCardType(cardType);
						mIDCardInfo.unPacketExt(mOutBuffer, dataLen[0]);
					} else {
						return 0;
					}
				} else {
					return ret;
				}

				return cardType;
			}

			// Packet path: command 48 with parameter 1 for readmode 0 or 0x10 for readmode 1.
			freeIDCardData();
			idCardReaderSendData.setCmd((byte) 0x30);
			if (readmode == 0) {
				idCardReaderSendData.setPara((byte) 0x01);
			} else if (readmode == 1) {
				idCardReaderSendData.setPara((byte) 0x10);
			} else {
				throw IDCardReaderException
						.readCardIDCardDeviceFailed(-20011);
			}
			controlDevice(deviceIndex, idCardReaderSendData,
					idCardReaderRetData, 2000);
			byte ret = idCardReaderRetData.getSw3();

			if (ret != (byte) 0x90) {
				throw IDCardReaderException
						.readCardIDCardDeviceFailed(-21000 - ret);
			}

			// The payload is copied into an array of exactly the reported length, so the parsers
			// see only this reply's bytes.
			int datalen = idCardReaderRetData.getDataLen();
			byte[] mTempOutBuffer = new byte[datalen];
			idCardReaderRetData.getData(mTempOutBuffer);
			if (readmode == 0) {
				cardType = IDPRPCardInfo.CheckType(mTempOutBuffer, datalen);
				if (2 == cardType) {
					mPRPIDCardInfo = new IDPRPCardInfo();
					mPRPIDCardInfo.unPacket(mTempOutBuffer, datalen);
				} else if (1 == cardType || 3 == cardType) {
					if (idCardInfo != null) {
						mIDCardInfo = idCardInfo;
					} else {
						mIDCardInfo = new IDCardInfo();
					}
					mIDCardInfo.setCardType(cardType);
					mIDCardInfo.unPacket(mTempOutBuffer, datalen);
				} else {
					return 0;
				}
			} else if (readmode == 1) {
				cardType = IDPRPCardInfo.CheckTypeEx(mTempOutBuffer, datalen);
				if (2 == cardType) {
					mPRPIDCardInfo = new IDPRPCardInfo();
					mPRPIDCardInfo.unPacketExt(mTempOutBuffer, datalen);
				} else if (1 == cardType || 3 == cardType) {
					if (idCardInfo != null) {
						mIDCardInfo = idCardInfo;
					} else {
						mIDCardInfo = new IDCardInfo();
					}
					mIDCardInfo.setCardType(cardType);
					mIDCardInfo.unPacketExt(mTempOutBuffer, datalen);
				} else {
					return 0;
				}
			} else {
				return cardType;
			}

		} catch (IDCardReaderException e) {
			// Errors are logged and turned into 0 instead of propagating.
			LogHelper.e("sdtapiSelect " + deviceIndex + " failed!Reason: "
					+ e.getMessage() + "Error code: " + e.getErrorCode()
					+ "Internal error code: " + e.getInternalErrorCode());
			cardType = 0;
		}
		return cardType;
	}

	/**
	 * Calls readCard_Imp repeatedly for up to 500 ms until it reports a card type; the last
	 * attempt may run past 500 ms. Returns true only for type 1; a type 2 or 3 card still fills
	 * the last-info fields but yields false. Read errors never escape, since readCard_Imp swallows
	 * them.
	 */
	@Override
	public boolean readCard(int deviceIndex, int readmode,
			IDCardInfo idCardInfo) throws IDCardReaderException {
		synchronized (deviceLock) {
			long startTime = System.currentTimeMillis();
			int ret = 0;
			boolean bResult = false;
			while (true
					&& (System.currentTimeMillis() - startTime) < 500) {
				ret = readCard_Imp(deviceIndex, readmode, idCardInfo);
				if (ret > 0) {
					break;
				}
			}
			if (1 == ret) {
				bResult = true;
			}
			return bResult;
		}
	}

	/**
	 * Same 500 ms retry, but returns the type itself: 0 if nothing was read in time, otherwise 1,
	 * 2 or 3, with the data available from the matching getter. Passing null makes readCard_Imp
	 * allocate a fresh IDCardInfo.
	 */
	public int readCardEx(int deviceIndex, int readmode)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			int ret = 0;
			long startTime = System.currentTimeMillis();
			while (true
					&& (System.currentTimeMillis() - startTime) < 500) {
				ret = readCard_Imp(deviceIndex, readmode, null);
				if (ret > 0) {
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Releases the transport and drops every buffer and shared object; any later command would hit
	 * a null reference, so destroy must come last, after close.
	 */
	@Override
	public void destroy() {

		synchronized (deviceLock) {
			transportDevice.destroy();
			mOutBuffer = null;
			mInBuffer = null;
			mTempBuffer = null;
			idCardReaderSendData = null;
			idCardReaderRetData = null;
			icCardReaderSendData = null;
			icCardReaderRetData = null;
			mIDCardInfo = null;
			mPRPIDCardInfo = null;
		}

	}

	/**
	 * The request is three address bytes followed by a 6-byte key; any other key length fails with
	 * -20018. On status 0 the reported length minus one gives the payload, whose first 4 bytes go
	 * to cardNum and the rest to dataCard. Example: a reported length of 21 gives 20 bytes, 4 for
	 * cardNum and 16 for dataCard.
	 */
	@Override
	public boolean MF_Read(int deviceIndex, byte addr_h, byte addr_m,
			byte addr_l, byte[] key, byte[] cardNum, byte[] dataCard)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			try {
				// IC-card commands are refused with -20011 when the transport is USB and a baud
				// rate has been set.
				if (transportDevice.getType() == TransportType.USB
						&& BaudRate != -1) {
					LogHelper
							.e("Check transportDevice type "
									+ deviceIndex
									+ " failed!Reason: not support!");
					throw IDCardReaderException
							.TransportDeviceNotSupport(-20011);
				}

				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x20);
				byte[] tempbuf = new byte[9];
				tempbuf[0] = addr_h;
				tempbuf[1] = addr_m;
				tempbuf[2] = addr_l;
				if (key.length == 6) {
					System.arraycopy(key, 0, tempbuf, 3, 6);
				} else {
					LogHelper
							.e("MF_Read " + deviceIndex + " failed!Reason: ERROR KEY");
					throw IDCardReaderException
							.MFReadICCardDeviceFailed(-20018);
				}
				icCardReaderSendData.setData(tempbuf);
				ic_controlDevice(deviceIndex, icCardReaderSendData,
						icCardReaderRetData, 2000);
				byte ret = icCardReaderRetData.getStatus();

				if (ret == 0) {

					int datalen = icCardReaderRetData.getDataLen() - 1;
					byte[] cardData = new byte[datalen];
					System.arraycopy(icCardReaderRetData.getData(), 0,
							cardData, 0, datalen);
					System.arraycopy(cardData, 0, cardNum, 0, 4);
					if (dataCard.length >= datalen - 4) {
						System.arraycopy(cardData, 4, dataCard, 0,
								datalen - 4);
					} else {
						LogHelper
								.e("MF_Read "
										+ deviceIndex
										+ " failed!Reason: dataCard space is empty or enough!");
						throw IDCardReaderException
								.MFReadICCardDeviceFailed(-20017);
					}
				} else {
					throw IDCardReaderException
							.selectCardIDCardDeviceFailed(-21000 - ret);
				}

			} catch (IDCardReaderException e) {
				// Every IDCardReaderException raised in the try, including the key and size
				// checks, is logged and rethrown as an MF read failure with the same code.
				LogHelper.e("MF_Read " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException
						.MFReadICCardDeviceFailed(e.getErrorCode());
			}

			return true;
		}
	}

	/**
	 * The request is address (3 bytes), key (6 bytes) and all of dataCard, so tempbuf holds 9 +
	 * dataCard.length bytes. On status 0, the reported length minus one is copied into
	 * Encryption64. The transport check sits outside the try, so its exception is not rewrapped.
	 */
	@Override
	public boolean MF_Write(int deviceIndex, byte addr_h, byte addr_m,
			byte addr_l, byte[] key, byte[] dataCard, byte[] Encryption64)
			throws IDCardReaderException {
		synchronized (deviceLock) {

			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceIndex
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x21);
				byte[] tempbuf = new byte[9 + dataCard.length];
				tempbuf[0] = addr_h;
				tempbuf[1] = addr_m;
				tempbuf[2] = addr_l;
				if (key.length == 6) {
					System.arraycopy(key, 0, tempbuf, 3, 6);
				} else {
					LogHelper
							.e("MF_Read " + deviceIndex + " failed!Reason: ERROR KEY");
					throw IDCardReaderException
							.MFWriteICCardDeviceFailed(-20018);
				}
				System.arraycopy(dataCard, 0, tempbuf, 9, dataCard.length);

				icCardReaderSendData.setData(tempbuf);
				ic_controlDevice(deviceIndex, icCardReaderSendData,
						icCardReaderRetData, 2000);
				byte ret = icCardReaderRetData.getStatus();
				if (ret == 0) {
					int datalen = icCardReaderRetData.getDataLen();
					System.arraycopy(icCardReaderRetData.getData(), 0,
							Encryption64, 0, datalen - 1);
				} else {
					throw IDCardReaderException
							.MFWriteICCardDeviceFailed(-21000 - ret);
				}
			} catch (IDCardReaderException e) {
				LogHelper.e("MF_Write " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MFWriteICCardDeviceFailed(e
						.getErrorCode());
			}

			return true;
		}
	}

	/**
	 * Sends slot and mode. On status 0 it copies the reported length minus 2 bytes, starting at
	 * data offset 1, into cardNum. Example: a reported length of 6 copies 4 bytes from offsets 1
	 * to 4. A cardNum shorter than that fails with -20017.
	 */
	@Override
	public boolean MF_GET_SNR(int deviceIndex, byte slotId, byte mode,
			byte[] cardNum) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceIndex
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x25);
				byte[] tempbuf = new byte[2];
				tempbuf[0] = slotId;
				tempbuf[1] = mode;

				icCardReaderSendData.setData(tempbuf);
				ic_controlDevice(deviceIndex, icCardReaderSendData,
						icCardReaderRetData, 2000);
				byte ret = icCardReaderRetData.getStatus();

				if (ret == 0) {

					int datalen = icCardReaderRetData.getDataLen() - 1 - 1;

					if (cardNum.length >= datalen) {
						System.arraycopy(icCardReaderRetData.getData(), 1,
								cardNum, 0, datalen);

					} else {
						LogHelper
								.e("MF_GET_SNR "
										+ deviceIndex
										+ " failed!Reason: cardNum space is empty or not enough!");

						throw IDCardReaderException
								.MF_GET_SNRICCardDeviceFailed(-20017);
					}
				} else {
					throw IDCardReaderException
							.MF_GET_SNRICCardDeviceFailed(-21000 - ret);
				}

			} catch (IDCardReaderException e) {
				LogHelper.e("MF_GET_SNR " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_GET_SNRICCardDeviceFailed(e
						.getErrorCode());
			}

			return true;
		}
	}

	/**
	 * Same request shape as MF_GET_SNR but with command 0x26; it copies the reported length minus
	 * one bytes from offset 0 into physicalcardNum.
	 */
	public boolean MF_GET_NIDCardNum(int deviceIndex, byte slotId,
			byte mode, byte[] physicalcardNum)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceIndex
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x26);
				byte[] tempbuf = new byte[2];
				tempbuf[0] = slotId;
				tempbuf[1] = mode;

				icCardReaderSendData.setData(tempbuf);
				ic_controlDevice(deviceIndex, icCardReaderSendData,
						icCardReaderRetData, 2000);
				byte ret = icCardReaderRetData.getStatus();
				if (ret == 0) {

					int datalen = icCardReaderRetData.getDataLen() - 1;

					if (physicalcardNum.length >= datalen) {
						System.arraycopy(icCardReaderRetData.getData(), 0,
								physicalcardNum, 0, datalen);

					} else {
						LogHelper
								.e("MF_GET_PhysicalCardNum "
										+ deviceIndex
										+ " failed!Reason: physicalCardNum space is empty or not enough!");
						throw IDCardReaderException
								.MF_GET_PhysicalCardNumICCardDeviceFailed(-20017);
					}
				} else {
					throw IDCardReaderException
							.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - ret);
				}

			} catch (IDCardReaderException e) {
				LogHelper.e("MF_GET_PhysicalCardNum " + deviceIndex
						+ " failed!Reason: " + e.getMessage() + "Error code: "
						+ e.getErrorCode() + "Internal error code: "
						+ e.getInternalErrorCode());
				throw IDCardReaderException
						.MF_GET_PhysicalCardNumICCardDeviceFailed(e
								.getErrorCode());
			}
			return true;
		}
	}

	/**
	 * deviceType is used as the device index for the exchange. Command 0x86 carries no data; on
	 * status 0 the reported length minus one bytes go into dataVersion.
	 */
	@Override
	public boolean Get_VersionNum(int deviceType, byte[] dataVersion)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceType
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x86);
				ic_controlDevice(deviceType, icCardReaderSendData,
						icCardReaderRetData, 2000);
				byte ret = icCardReaderRetData.getStatus();
				if (ret == 0) {

					int datalen = icCardReaderRetData.getDataLen() - 1;

					if (dataVersion.length >= datalen) {
						System.arraycopy(icCardReaderRetData.getData(), 0,
								dataVersion, 0, datalen);

					} else {
						LogHelper
								.e("Get_VersionNum "
										+ deviceType
										+ " failed!Reason: dataVersion space is empty or not enough!");

						throw IDCardReaderException
								.Get_VersionNumICCardDeviceFailed(-20017);
					}
				} else {
					throw IDCardReaderException
							.Get_VersionNumICCardDeviceFailed(-21000 - ret);
				}

			} catch (IDCardReaderException e) {
				LogHelper.e("Get_VersionNum " + deviceType
						+ " failed!Reason: " + e.getMessage() + "Error code: "
						+ e.getErrorCode() + "Internal error code: "
						+ e.getInternalErrorCode());
				throw IDCardReaderException
						.Get_VersionNumICCardDeviceFailed(e.getErrorCode());
			}

			return true;
		}
	}

	/**
	 * Non-positive rates are ignored; open only applies the rate if this is called before it.
	 */
	public void SetBaudRate(int rate) {
		if (rate > 0) {
			BaudRate = rate;
		}
	}

	/**
	 * Only 0x4E or 0x41 ('N' or 'A') are accepted. Anything else returns false without sending,
	 * though the command byte has already been set on the shared request.
	 */
	public boolean ISO14443A_SetHalt(int deviceIndex, byte dataType)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceIndex
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x06);
				if (dataType != 0x4E && dataType != 0x41) {
					LogHelper.e("Error  dateType ! Only select N or A");
					return false;
				}
				byte[] tempbuf = new byte[1];
				tempbuf[0] = dataType;

				icCardReaderSendData.setData(tempbuf);
				ic_controlDevice(deviceIndex, icCardReaderSendData,
						icCardReaderRetData, 2000);
				byte ret = icCardReaderRetData.getStatus();
				// On a non-zero status the first data byte is logged before the exception is
				// thrown.
				if (ret != 0) {
					byte[] tempbuf2 = new byte[1];
					icCardReaderRetData.getDataLen();
					System.arraycopy(icCardReaderRetData.getData(), 0,
							tempbuf2, 0, 1);
					LogHelper
							.e("SerHalt Erroor return code: " + tempbuf2[0]);
					throw IDCardReaderException
							.MF_SET_HaltFailed(-21000 - ret);
				}

			} catch (IDCardReaderException e) {
				LogHelper.e("SetHalt failed " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_SET_HaltFailed(e.getErrorCode());
			}

			return true;
		}

	}

	/**
	 * UID must hold at least 8 bytes, and when AFI_Data is positive AFI must be exactly AFI_Data
	 * bytes long; otherwise -9999. This method has no catch, so exceptions from the exchange reach
	 * the caller unwrapped.
	 */
	public boolean ISO15693_Inventory(int deviceIndex, byte RF_on,
			byte AFI_on, byte AFI_Data, byte[] AFI, byte[] UID)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceIndex
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			if ((null == UID || UID.length < 8)
					|| (AFI_Data > 0 && (null == AFI || AFI.length != AFI_Data))) {
				throw IDCardReaderException
						.ISO15693_INVENTORY_Failed(-9999);
			}
			freeICCardData();
			icCardReaderSendData.setCmd((byte) 0x10);
			// The request is RF_on, AFI_on and AFI_Data, followed by AFI_Data bytes of AFI; with
			// AFI_Data 2 it is 5 bytes long.
			byte[] tempbuf = new byte[3 + AFI_Data];
			tempbuf[0] = RF_on;
			tempbuf[1] = AFI_on;
			tempbuf[2] = AFI_Data;
			if (AFI_Data > 0) {
				System.arraycopy(AFI, 0, tempbuf, 3, AFI_Data);
			}
			icCardReaderSendData.setData(tempbuf);
			ic_controlDevice(deviceIndex, icCardReaderSendData,
					icCardReaderRetData, 2000);
			byte ret = icCardReaderRetData.getStatus();
			if (ret == 0) {
				byte[] uid = icCardReaderRetData.getData();
				// Only the first 8 reply bytes are copied into UID; a shorter payload returns
				// false rather than throwing.
				if (uid.length >= 8) {
					System.arraycopy(uid, 0, UID, 0, 8);
				} else {
					return false;
				}
			} else {
				byte[] tempbuf2 = new byte[1];
				icCardReaderRetData.getDataLen();
				System.arraycopy(icCardReaderRetData.getData(), 0, tempbuf2,
						0, 1);
				LogHelper.e("ISO15693_Inventory Erroor return code: "
						+ tempbuf2[0]);
				throw IDCardReaderException
						.ISO15693_INVENTORY_Failed(-21000 - ret);
			}
			return true;
		}

	}

	/**
	 * A null dnCode returns false before the lock is taken. The request is the two bytes 0x26 and
	 * 0; on status 0 the reported length minus one bytes go into dnCode, which must be at least
	 * that long or -20017 is thrown.
	 */
	public boolean GetDNCode(int deviceIndex, byte[] dnCode)
			throws IDCardReaderException {
		if (dnCode == null)
			return false;

		synchronized (deviceLock) {
			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceIndex
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x29);
				byte[] tempbuf = new byte[2];
				tempbuf[0] = 0x26;

				icCardReaderSendData.setData(tempbuf);
				ic_controlDevice(deviceIndex, icCardReaderSendData,
						icCardReaderRetData, 2000);
				byte ret = icCardReaderRetData.getStatus();
				if (ret == 0) {

					int datalen = icCardReaderRetData.getDataLen() - 1;

					if (dnCode.length >= datalen) {
						System.arraycopy(icCardReaderRetData.getData(), 0,
								dnCode, 0, datalen);
					} else {
						LogHelper
								.e("GetDNCode "
										+ deviceIndex
										+ " failed!Reason: dncode space is empty or not enough!");
						throw IDCardReaderException.GetDNCodeFail(-20017);
					}
				} else {
					throw IDCardReaderException
							.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - ret);
				}

			} catch (IDCardReaderException e) {
				LogHelper.e("GetDNCode " + deviceIndex + " failed!Reason: "
						+ e.getMessage() + "Error code: " + e.getErrorCode()
						+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.GetDNCodeFail(e.getErrorCode());
			}
			return true;
		}

	}

	/**
	 * The first data byte is a digit count, the remaining bytes become a hex string, and the
	 * result is that string's first count characters. Example: a count of 19 followed by 10 bytes
	 * gives 20 hex characters, cut to 19. A count that is zero, negative or over twice the byte
	 * count returns an empty string instead of throwing.
	 */
	public String GetBankCardNum(int deviceIndex)
			throws IDCardReaderException {
		synchronized (deviceLock) {
			if (transportDevice.getType() == TransportType.USB
					&& BaudRate != -1) {
				LogHelper.e("Check transportDevice type " + deviceIndex
						+ " failed!Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}

			freeICCardData();
			icCardReaderSendData.setCmd((byte) 0x27);
			byte[] tempbuf = new byte[2];
			tempbuf[0] = 0x24;

			icCardReaderSendData.setData(tempbuf);
			ic_controlDevice(deviceIndex, icCardReaderSendData,
					icCardReaderRetData, 2000);
			byte ret = icCardReaderRetData.getStatus();
			String bankid = "";
			if (ret == 0) {
				byte[] tempbuf1 = icCardReaderRetData.getData();

				icCardReaderRetData.getDataLen();
				// The count is a signed byte, so values of 0x80 and above are negative and fail
				// the check below.
				int cardNumLen = tempbuf1[0];
				if (cardNumLen <= 0
						|| cardNumLen > (tempbuf1.length - 1) * 2) {
					LogHelper.e("cardNumLen = " + cardNumLen
							+ ",but dataLen = " + (tempbuf1.length - 1));
					return bankid;

				}

				String tempStr = ToolUtils.bytesToHexString(tempbuf1, 1,
						tempbuf1.length - 1);
				LogHelper.i("Org cardNum = " + tempStr);
				bankid = tempStr.substring(0, cardNumLen);
				LogHelper.i("carLen = :" + cardNumLen + ",cardNum = " + bankid);
			} else {
				// On a non-zero status the first data byte is logged, then GetBankCardNumFail is
				// thrown with -21000 minus the status.
				byte[] tempbuf2 = new byte[1];
				System.arraycopy(icCardReaderRetData.getData(), 0, tempbuf2,
						0, 1);
				LogHelper.e("GetBankCardNum Error return code: " + tempbuf2[0]);
				throw IDCardReaderException
						.GetBankCardNumFail(-21000 - ret);
			}
			return bankid;
		}

	}
}

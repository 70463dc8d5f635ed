package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * 身份证 / IC 卡读卡器的操作
 */
public interface IDCardReaderInterface {
    boolean reset(int deviceIndex) throws IDCardReaderException;

    boolean getStatus(int deviceIndex) throws IDCardReaderException;

    String getSAMID(int deviceIndex) throws IDCardReaderException;

    boolean findCard(int deviceIndex) throws IDCardReaderException;

    boolean selectCard(int deviceIndex) throws IDCardReaderException;

    boolean readCard(int deviceIndex, int readmode, IDCardInfo idCardInfo) throws IDCardReaderException;

    boolean MF_Read(int deviceIndex, byte addrH, byte addrM, byte addrL, byte[] key, byte[] cardNum, byte[] dataCard)
            throws IDCardReaderException;

    boolean MF_Write(int deviceIndex, byte addrH, byte addrM, byte addrL, byte[] key, byte[] dataCard, byte[] encryption64)
            throws IDCardReaderException;

    boolean MF_GET_SNR(int deviceIndex, byte slotId, byte mode, byte[] cardNum) throws IDCardReaderException;

    boolean Get_VersionNum(int deviceType, byte[] dataVersion) throws IDCardReaderException;
}

/*
 * Checked exception for device operations that carries a public error code and the low-level code
 * behind it.
 */
package com.quanetia.android.biometric.core.exception;

/**
 * 设备操作错误：errorCode 为对外错误码，internalErrorCode 为底层原始错误码
 */
public class BiometricHandleException extends Exception {
    private final int errorCode;
    private final int internalErrorCode;

    public BiometricHandleException(String message, int errorCode) {
        // When only one code is given, it is also stored as the internal code.
        this(message, errorCode, errorCode);
    }

    public BiometricHandleException(String message, int errorCode, int internalErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return internalErrorCode;
    }
}

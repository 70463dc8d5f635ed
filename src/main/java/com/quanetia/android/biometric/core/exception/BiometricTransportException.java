/*
 * Checked exception for transport failures that carries an error code and an optional sub-code.
 */
package com.quanetia.android.biometric.core.exception;

/**
 * 传输层(USB、串口)错误
 */
public class BiometricTransportException extends Exception {
    private final int errorCode;
    private final int subCode;

    public BiometricTransportException(String message, int errorCode) {
        // The sub-code defaults to 0 here, unlike BiometricHandleException, which copies the error
        // code.
        this(message, errorCode, 0);
    }

    public BiometricTransportException(String message, int errorCode, int subCode) {
        super(message);
        this.errorCode = errorCode;
        this.subCode = subCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubCode() {
        return subCode;
    }
}

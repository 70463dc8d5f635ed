package com.quanetia.android.biometric.core.device;

/**
 * 各传输方式状态码的基类
 */
public class BaseStatusCode {
}

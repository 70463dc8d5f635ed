@file:JvmName("CameraSetters")

package com.meltavan.zhly.camera2

import android.graphics.Bitmap

fun setNeedPasswordLogin(need: Boolean) {
    needPasswordLogin = need
}

fun CameraKitFragment.setCaptureCallBack(callBack: (bitmap: Bitmap) -> Unit) {
    captureCallBack = callBack
}

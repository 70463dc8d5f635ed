package com.meltavan.zhly.nocard

object PayActivityOnDestroyClosure : Runnable {
    // Intentionally does nothing.
    override fun run() {
    }
}

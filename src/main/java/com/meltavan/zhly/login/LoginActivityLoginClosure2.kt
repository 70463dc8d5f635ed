/*
 * Another no-argument callback object; calling it does nothing.
 */
package com.meltavan.zhly.login

internal object LoginActivityLoginClosure2 : () -> Unit { override fun invoke() {} }

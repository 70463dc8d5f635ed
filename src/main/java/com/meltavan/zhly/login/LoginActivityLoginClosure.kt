/*
 * A no-argument callback object whose invoke body is empty.
 */
package com.meltavan.zhly.login

internal object LoginActivityLoginClosure : () -> Unit { override fun invoke() {} }

/*
 * A no-argument callback object whose invoke is an empty body.
 */
package com.meltavan.zhly.login

internal object LoginActivityOnCreateClosure4 : () -> Unit { override fun invoke() {} }

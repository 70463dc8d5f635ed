@file:JvmName("ChecksExt")

package com.meltavan.tool.model

fun String.isMobileNumber(): Boolean = isMobileNumber(this)

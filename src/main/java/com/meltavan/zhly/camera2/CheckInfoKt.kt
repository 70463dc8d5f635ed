@file:JvmName("CheckInfoKt")

package com.meltavan.zhly.camera2

var cyryzps = ArrayList<String>()

var zjzp = ""

var zjzps = ArrayList<String>()

var updatetime = ""

var faceCall: (checkInfo: CheckInfo) -> Unit = {}

var needPasswordLogin = false

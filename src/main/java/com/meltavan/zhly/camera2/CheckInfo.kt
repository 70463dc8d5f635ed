/*
 * Declares a four-field record type and mutable top-level state that any code in the package can
 * read or reassign.
 */
package com.meltavan.zhly.camera2

data class CheckInfo(
        var xczp: String,
        var dbjg: String,
        var dbxsd: String,
        var index: Int = -1
)

var cyryzps = ArrayList<String>()

var zjzp = ""

var zjzps = ArrayList<String>()

var updatetime = ""

/**
 * Defaults to a no-op, so invoking it before reassignment does nothing.
 */
var faceCall: (checkInfo: CheckInfo) -> Unit = {}

var needPasswordLogin = false

package com.meltavan.zhly.camera2

data class CheckInfo(
        var xczp: String,
        var dbjg: String,
        var dbxsd: String,
        var index: Int = -1
)

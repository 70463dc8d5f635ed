package com.meltavan.tool.http

/**
 * des  请求失败信息
 */
class FailData(url: String,note:String) {
    /**
     * 请求时间戳
     */
    var submitTime:String = ""

    /**
     * 失败原因
     */
    var failMsg:String = note

}

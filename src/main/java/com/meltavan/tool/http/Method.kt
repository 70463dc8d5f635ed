package com.meltavan.tool.http

/**
 * des 请求方式 
 */
enum class Method {
    GET,
    POST,
    POSTJSON,
    IMAGE,
    FILE,
    DOWNLOAD,
    SOCKET,// SOCKET连接
    SOCKETSEND,// SOCKET发送数据
}

package com.meltavan.tool.http

/**
 * des 返回值格式类型
 */
enum class ReturnType {
    JSON,// json 格式
    XML,// xml   格式
    STRING, // String格式
    FILE, // File对象
    IMAGE // 图片格式
}

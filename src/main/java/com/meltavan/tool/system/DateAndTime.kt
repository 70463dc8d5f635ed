/*
 * Formats the current moment as text in fixed patterns, using the default locale and time zone;
 * each call builds its own SimpleDateFormat and reads a fresh Date, so calls share no state.
 */
package com.meltavan.tool.system

import java.text.SimpleDateFormat
import java.util.Date

object DateAndTime {

    /**
     * 获取时间
     */
    fun getNowDateTime(): String {
        val format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date: Date = Date()
        return format.format(date)
    }
    /**
     * 获取时间
     */
    fun getNowDate(): String {
        val format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date: Date = Date()
        return format.format(date)
    }
    /**
     * 获取时间
     */
    fun getNowTime(): String {
        val format: SimpleDateFormat = SimpleDateFormat("HH:mm:ss")
        val date: Date = Date()
        return format.format(date)
    }
    /**
     * 获取时间(精确到毫秒)
     */
    fun getNowTimeDetail(): String {
        val format: SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS")
        val date: Date = Date()
        return format.format(date)
    }
    /**
     * 获取带有格式的时间
     */
    fun getFormatTime(format: String = ""): String {
        // An empty pattern falls back to fourteen digits with no separators; an invalid pattern
        // makes SimpleDateFormat throw IllegalArgumentException.
        return (if (format.isEmpty()) SimpleDateFormat("yyyyMMddHHmmss") else SimpleDateFormat(format)).format(Date())
    }
    /**
     * 设置当前时间+所选时间后转为此格式
     */
    fun setDate(ms: Long): String {
        val date = Date()
        // The offset is in milliseconds and may be negative, so 86400000 gives tomorrow's date and
        // -86400000 gives yesterday's.
        date.time = date.time + ms
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(date)
    }
}

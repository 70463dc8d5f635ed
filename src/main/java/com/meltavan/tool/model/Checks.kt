@file:JvmName("Checks")

package com.meltavan.tool.model

/** 中国大陆 11 位手机号 */
fun isMobileNumber(number: String): Boolean = Regex("^1[3-9]\\d{9}$").matches(number)

private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
private const val ID_CHECKS = "10X98765432"

/** 18 位居民身份证号：出生日期与校验码 */
fun String.isIDCode(): Boolean {
    if (!Regex("^\\d{17}[\\dXx]$").matches(this)) return false
    val month = substring(10, 12).toInt()
    val day = substring(12, 14).toInt()
    if (month !in 1..12 || day !in 1..31) return false
    val sum = (0 until 17).sumOf { (this[it] - '0') * ID_WEIGHTS[it] }
    return ID_CHECKS[sum % 11] == this[17].uppercaseChar()
}

/*
 * Chinese numerals of the default team names ("团队一", "团队二", …).
 */
package com.meltavan.zhly.teamstay

private const val DIGITS = "零一二三四五六七八九"

//一 → 1，十 → 10；不是数字时为 0
fun getNumFromString(s: String): Int = when {
    s == "十" -> 10
    s.length == 1 && DIGITS.indexOf(s[0]) > 0 -> DIGITS.indexOf(s[0])
    else -> 0
}

//1 → 一，10 → 十，12 → 十二，21 → 二十一
fun numberToChinese(n: Int): String = when {
    n < 10 -> DIGITS[n].toString()
    n < 20 -> "十" + (if (n % 10 == 0) "" else DIGITS[n % 10].toString())
    n < 100 -> DIGITS[n / 10] + "十" + (if (n % 10 == 0) "" else DIGITS[n % 10].toString())
    else -> n.toString()
}

/*
 * Pairs a token with content; buildParam creates it and toParamString serialises it.
 */
package com.meltavan.zhly

data class Param(
    var token: String,
    var content: Any
)

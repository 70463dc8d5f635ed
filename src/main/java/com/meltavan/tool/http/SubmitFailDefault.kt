/*
 * Failure callback that ignores its FailData; a do-nothing default handler.
 */
package com.meltavan.tool.http

/**
 * des 失败默认回调
 */
internal object SubmitFailDefault:((FailData)->Unit){
    override fun invoke(it: FailData) {
        // 默认空实现，防止回调为空
    }
}

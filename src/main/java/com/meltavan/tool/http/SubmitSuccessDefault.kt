/*
 * Success callback that ignores its SuccessData; a do-nothing default handler.
 */
package com.meltavan.tool.http

/**
 * des 成功默认回调
 */
internal object SubmitSuccessDefault:((SuccessData)->Unit){
    override fun invoke(it: SuccessData) {
        // 默认空实现，防止回调为空
    }
}

package com.meltavan.tool.http

/**
 * des 开始默认回调
 */
internal object SubmitStartDefault:(()->Unit){
    override fun invoke() {
        // 默认空实现，防止回调为空
    }
}

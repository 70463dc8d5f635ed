/*
 * Socket-open callback that does nothing; a do-nothing default handler.
 */
package com.meltavan.tool.http

/**
 * des SOCKET连接成功默认回调
 */
internal object SubmitSocketOpenDefault :(()->Unit){
    override fun invoke() {
        // 默认空实现，防止回调为空
    }
}

/*
 * Fans out disconnect notices: addOffline appends callbacks to the shared top-level
 * allOfflineCallBack list, and onOffline calls each one in insertion order with the given type;
 * addActivity records activities in allActivity.
 */
package com.meltavan.zhly

import androidx.appcompat.app.AppCompatActivity

class AppController {
    companion object{
        val KICK = "KICK"
        val EXPIRE = "EXPIRE"
        val OFFLINE = "OFFLINE"
    }
    fun listenEvent(callBack: (Event) -> Unit) {

    }
    //断开连接事件通知
    fun onOffline(type: String) {
        allOfflineCallBack.forEach {
            it(type)
        }
    }
    //添加断开连接回调
    fun addOffline(callBack: (String) -> Unit){
        allOfflineCallBack.add(callBack)
    }
    fun addActivity(activity: AppCompatActivity) {
        allActivity.add(activity)
    }
}

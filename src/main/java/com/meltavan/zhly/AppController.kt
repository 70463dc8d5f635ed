/*
 * Fans out disconnect notices: addOffline appends callbacks to the shared top-level
 * allOfflineCallBack list, and onOffline calls each one in insertion order with the given type;
 * addActivity records activities in allActivity.
 */
package com.meltavan.zhly

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.meltavan.tool.ani.LoadingDialog
import com.google.gson.Gson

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

/*
 * Holds app-wide state and helpers: loading dialogs, a click debounce, and Param builders that
 * pair the user's token with content and serialise it through one shared Gson. buildParam and isPT
 * read the lateinit user and fall back when it is unset.
 */
var isAppHideCall: Boolean = false
var noCardSupport = false
var locale = ""
var PT = "1"
var WYF = "2"
//两次点击之间的最小间隔(毫秒)
private const val MIN_DELAY_TIME = 400

val allActivity = ArrayList<AppCompatActivity>()
val allOfflineCallBack = ArrayList<(String) -> Unit>()
/**
 * Shared by every view using setOnNotFastClick, so quick taps on different views also block each
 * other.
 */
private var lastClickTime: Long = 0

lateinit var user: User
private val gson = Gson()
val appController = AppController()
//加载提示
fun Activity.onLoad(): LoadingDialog? {

    return try {
        val loading = LoadingDialog(this)
        loading.show()
        loading.setCancelable(false)
        loading
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
//加载提示
fun Activity.onProLoad(): LoadController {

    val builder = AlertDialog.Builder(this)
    val view = layoutInflater.inflate(R.layout.dialog_up_app_progress, null, false)
    builder.setView(view)
    val create = builder.show()
    create.setCancelable(false)
    val bar = view.findViewById<ProgressBar>(R.id.progressBar)
    val text = view.findViewById<TextView>(R.id.progress_text)
    return LoadController(bar,create,text)
}
//加载提示
fun androidx.fragment.app.Fragment.onLoad(): LoadingDialog {
    val loading = LoadingDialog(this.context)
    loading.show()
    loading.setCancelable(false)
    return loading
}
// 避免意外操作重复的点击
fun View.setOnNotFastClick(click: (View) -> Unit) {
    setOnClickListener {
        val currentTime = System.currentTimeMillis()
        // Taps at 1000 and 1300 ms differ by 300 < 400, so the second is dropped; lastClickTime
        // still moves to 1300, so a third tap at 1600 is dropped too.
        val flag = currentTime - lastClickTime < MIN_DELAY_TIME//判断点击间隔
        lastClickTime = currentTime
        //操作太快阻止点击
        if (flag) return@setOnClickListener
        click(this)
    }
}

//构建param
fun buildParam(): Param {
    try {
        // Reading user before it is assigned throws, which gives an empty token instead.
        return Param(user.token, mutableMapOf<String, Any>())
    } catch (e: Exception) {
        return Param("", mutableMapOf<String, Any>())
    }
}
//param转换成json字符串
fun Param.toParamString(): String {
    return gson.toJson(this)
}
//往param中添加数据
fun Param.addData(key: String, value: Any): Param {
    // Needs content to still be a mutable map, as buildParam makes it; after thisIsContent sets
    // another type, this cast throws.
    val map = content as MutableMap<String, Any>
    map[key] = value
    return this
}
//设置param的内容
fun Param.thisIsContent(content: Any): Param {
    this.content = content
    return this
}
fun isPT():Boolean{
    try {
       return user.hylx == PT
    }catch (e:Exception){}
    // Reached only when reading user throws, so an unset user counts as PT.
    return true
}

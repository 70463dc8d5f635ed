package com.meltavan.zhly.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.loadSPBoolean
import com.meltavan.tool.http.Http
import com.meltavan.tool.http.SuccessData
import com.meltavan.tool.system.getVersionName
import com.meltavan.tool.toast
import com.meltavan.zhly.LoadController
import com.meltavan.zhly.R
import com.meltavan.zhly.User
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.camera2.faceCall
import com.meltavan.zhly.camera2.needPasswordLogin
import com.meltavan.zhly.main.MainActivity
import com.meltavan.zhly.nocard.PayInfoActivity
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.user
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

//登录界面
class LoginActivity : AppCompatActivity() {
    companion object {
        const val NOT_AUTO_LOGIN = "NOT_AUTO_LOGIN"
        private const val SP_LOGIN = "login"
    }

    var userAgreePop: PopupWindow? = null
    var up = false
    var proColl: LoadController? = null
    val uid: String by lazy {
        val sp = getSharedPreferences(SP_LOGIN, Context.MODE_PRIVATE)
        sp.getString("uid", null) ?: UUID.randomUUID().toString().also { sp.edit().putString("uid", it).apply() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<TextView>(R.id.login_agreement).setOnNotFastClick(LoginActivityOnCreateClosure(this))
        findViewById<TextView>(R.id.login_btn).setOnNotFastClick { login() }
        findViewById<TextView>(R.id.login_find_pwd).setOnNotFastClick {
            startActivity(Intent(this, FindPasswordActivity::class.java))
        }
        val sp = getSharedPreferences(SP_LOGIN, Context.MODE_PRIVATE)
        findViewById<EditText>(R.id.login_phone_et).setText(sp.getString("phone", ""))
        //刷脸登录过的账号自动登录
        if (!intent.hasExtra(NOT_AUTO_LOGIN) && !needPasswordLogin && loadSPBoolean(HAS_FACE, this)
            && sp.getString("password", "") != ""
        ) {
            findViewById<EditText>(R.id.login_pwd_et).setText(sp.getString("password", ""))
            findViewById<CheckBox>(R.id.login_check_agreement).isChecked = true
            login()
        }
    }

    fun login() {
        if (!findViewById<CheckBox>(R.id.login_check_agreement).isChecked) {
            toast("请先阅读并同意用户协议", this)
            return
        }
        if (findViewById<EditText>(R.id.login_phone_et).text.isEmpty() || findViewById<EditText>(R.id.login_pwd_et).text.isEmpty()) {
            toast("请输入账号和密码", this)
            return
        }
        Http.post(LoginActivityLoginSubmitClosure(this))
    }

    private fun setUser(data: SuccessData) {
        user = User(
            data["token"] as String, data["lvbm"] as String, data["lvmc"] as String, data["phone"] as String,
            data["xm"] as String, data["hylx"] as String, data["latitude"] as String, data["longitude"] as String
        )
    }

    fun loginSuccess(data: SuccessData) {
        setUser(data)
        needPasswordLogin = false
        getSharedPreferences(SP_LOGIN, Context.MODE_PRIVATE).edit()
            .putString("phone", findViewById<EditText>(R.id.login_phone_et).text.toString())
            .putString("password", findViewById<EditText>(R.id.login_pwd_et).text.toString())
            .apply()
        upApp()
    }

    //服务费未缴或已到期
    fun toPay(data: SuccessData) {
        setUser(data)
        toast(data["message"] as String, this)
        startActivity(Intent(this, PayInfoActivity::class.java))
    }

    //版本检查
    fun upApp() {
        val pa = addData(buildParam(), "bbh", getVersionName(this))
        Http.postjson(LoginActivityUpAppClosure(this, pa))
    }

    fun showUpApp(url: String, sfqz: String, progress: (Int) -> Unit) {
        val dialog = AtomicReference<AlertDialog?>()
        val builder = AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setMessage(if (sfqz == "1") "需要更新后才能继续使用" else "是否立即更新？")
            .setCancelable(false)
            .setPositiveButton("立即更新", null)
        if (sfqz != "1") builder.setNegativeButton("以后再说") { _, _ -> faceLogin() }
        dialog.set(builder.show())
        dialog.get()?.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setOnClickListener(LoginActivityShowUpAppClosure(this, url, progress, sfqz, dialog))
    }

    fun upPro(progress: Int) {
        proColl?.process?.progress = progress
        proColl?.progressText?.text = "$progress%"
        if (progress >= 100) proColl?.al?.dismiss()
    }

    //下载失败：强制更新时只能重试
    fun upFailLOG(force: String, dialog: AlertDialog) {
        up = false
        proColl?.al?.dismiss()
        val builder = AlertDialog.Builder(this)
            .setTitle("下载失败")
            .setMessage("新版本下载失败，请检查网络后重试")
            .setCancelable(false)
            .setPositiveButton("重试") { _, _ -> dialog.show() }
        if (force != "1") builder.setNegativeButton("跳过") { _, _ -> faceLogin() }
        builder.show()
    }

    //版本检查通过后：无证入住权限，得知后再取员工人脸库
    fun faceLogin() {
        noCardSupport { com.meltavan.zhly.noCardSupport = it; getEmployees() }
    }

    fun noCardSupport(call: (Boolean) -> Unit) {
        val pa = addData(buildParam(), "lvbm", user.lvbm)
        Http.postjson(LoginActivityNoCardSupportClosure(pa, call))
    }

    fun getEmployees() {
        val pa = buildParam()
        addData(pa, "lvbm", user.lvbm)
        addData(pa, "phone", user.phone)
        addData(pa, "updatetime", "")
        Http.postjson(LoginActivityGetEmployeesClosure(this, pa, onLoad()))
    }

    fun showAddFaceDialog() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("尚未录入员工人脸，请先添加")
            .setCancelable(false)
            .setPositiveButton("去添加") { _, _ -> toFaceLogin(FaceLoginActivity.ADD) }
            .show()
    }

    fun LoginSuccessToMain() {
        faceCall = { LoginSuccessToMain() }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun toFaceLogin(flag: String) {
        faceCall = { LoginSuccessToMain() }
        startActivity(Intent(this, FaceLoginActivity::class.java).putExtra(FaceLoginActivity.FACEFLAG, flag))
    }
}

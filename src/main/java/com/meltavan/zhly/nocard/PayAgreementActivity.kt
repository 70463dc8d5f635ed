/*
 * Shows a bundled HTML agreement page in a WebView, fills it with agreement data fetched from the
 * server, and passes a signature image and the page's phone inputs between native code and the
 * page. onCreate configures the WebView, loads the asset page and registers the "js" bridge; each
 * finished page load calls getAgreement, whose successful response is pushed into the page by
 * fillAgreement through a javascript: URL. The page can open PaySignActivity through Js.getSign,
 * and the returned bitmap reaches the page through setSign in onActivityResult. State is shared
 * through the companion fields and PaySignActivity's static bitmaps, which checkAgreement reads
 * before the confirm button closes the screen.
 */
package com.meltavan.zhly.nocard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.tool.bitmap.setBitmapSize
import com.meltavan.zhly.AGREEMRNT_DATA
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.meltavan.zhly.utils.BitmapUtil

import kotlinx.android.synthetic.main.activity_pay_agreement.*

class PayAgreementActivity:AppCompatActivity() {
    // These are shared by every instance and kept after finish, so getAgreement sends the previous
    // run's values, or empty strings, into fillAgreement until getInputOut overwrites them.
    companion object {
        var telephone = ""
        var phone = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_agreement)

        p_a_web.settings.cacheMode = WebSettings.LOAD_DEFAULT
        p_a_web.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        p_a_web.settings.javaScriptEnabled = true
        p_a_web.settings.domStorageEnabled = true
        p_a_web.settings.setAppCacheMaxSize((8 * 1024 * 1024).toLong())
        p_a_web.settings.domStorageEnabled = true
        p_a_web.settings.blockNetworkImage = false
        p_a_web.settings.allowFileAccess = true
        p_a_web.settings.allowFileAccessFromFileURLs = false
        p_a_web.settings.allowUniversalAccessFromFileURLs = false
        p_a_web.settings.textZoom = 100
        p_a_web.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        p_a_web.settings.mixedContentMode = 0
        // The third-party cookie setting needs API 21, so older devices only get the global
        // accept-cookie switch.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(p_a_web, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        p_a_web.setWebChromeClient( object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // The alert becomes a toast, and confirming the result lets the page's script
                // continue; returning true suppresses the default dialog.
                Toast.makeText(this@PayAgreementActivity, message, Toast.LENGTH_SHORT).show()
                result?.confirm()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Grants location to the asking origin without retaining the grant (third argument
                // false).
                callback?.invoke(origin, true, false)
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override  fun onShowFileChooser(webView:WebView,filePathCallback:ValueCallback<Array<Uri>>,fileChooserParams:FileChooserParams):Boolean {
                return true
            }
        })

        p_a_web.setWebViewClient( object:WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Runs on every finished load, including reloads, so the agreement data is fetched
                // again each time.
                getAgreement()

                // A signature from an earlier PaySignActivity session is reapplied; the bitmap is
                // passed through setBitmapSize with 128 before base64 encoding.
                if (PaySignActivity.whiteSignBitmap != null) {
                    val signBase64 = BitmapUtil.bitmapToBase64NoWarp(PaySignActivity.whiteSignBitmap?.let { setBitmapSize(it, 128) })
                    p_a_web?.loadUrl("javascript:setSign(\"data:image/jpg;base64,${signBase64}\");")
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false lets the WebView load every navigation itself.
                return false
            }
        })

        p_a_web.loadUrl("file:///android_asset/xls/index.html")
        p_a_web.addJavascriptInterface(Js(this), "js")

        p_a_enter.setOnClickListener {
            p_a_web?.loadUrl("javascript:getInput();")

            // Give the page time to report its inputs through getInputOut before checking
            Handler().postDelayed({
                // On failure checkAgreement has already shown a toast and the screen stays open.
                if (checkAgreement()) {
                    finish()
                }
            },100)
        }

        p_a_cancel.setOnClickListener {
            // Cancel still requests the inputs, but finishes immediately without any check.
            p_a_web?.loadUrl("javascript:getInput();")
            finish()
        }
    }

    // Checks run in order and the first failure shows its toast and returns false; only phone is
    // checked among the inputs, so an empty telephone passes.
    fun checkAgreement():Boolean {
        if (PaySignActivity.assembleBitmap == null) {
            toast("请抄录信息", this)
            return false
        }

        if (PaySignActivity.signBitmap == null) {
            toast("请在抄录信息最后一页签名", this)
            return false
        }

        if (phone.length == 0) {
            toast("请填写企业手机", this)
            return false
        }

        return true
    }

    fun getAgreement() {
        val param = buildParam().addData("lvbm", user.lvbm)

        Http.postjson {
            url = AGREEMRNT_DATA
            jsonParam = param.toParamString()
            success {
                // Only status "0000" fills the page; other statuses do nothing, and a missing
                // field makes its String cast throw.
                if (it["status"] as String? == "0000") {
                    fillAgreement(user.lvmc, it["fgsmc"] as String, it["ksrq"] as String, it["amount"] as String, it["gzzp"] as String, telephone, phone)
                }
            }
            fail {
                toast("协议数据获取失败，请重试", this@PayAgreementActivity)
            }
        }
    }

    fun fillAgreement(companyJ:String, companyY:String, startTime:String, money:String, seal:String, telephone:String, phone:String) {
        // The server value is raw base64, so it is wrapped as a JPEG data URL for the page.
        val sealString = "data:image/jpeg;base64,${seal}"
        // The argument order must match the page's fillAgreement function; each value goes through
        // jsString so quotes or newlines cannot end the string literal early.
        p_a_web?.loadUrl("javascript:fillAgreement(\"${jsString(companyJ)}\",\"${jsString(companyY)}\",\"${jsString(startTime)}\",\"${jsString(money)}\",\"${jsString(sealString)}\",\"${jsString(telephone)}\",\"${jsString(phone)}\");")
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private fun jsString(value: String): String {
        // Backslashes are replaced first so the escapes added afterwards are not doubled; for
        // example a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
    }

    // Methods marked @JavascriptInterface are called from the page and run on the WebView's own
    // thread, not the main thread.
    class Js(val activity:AppCompatActivity) {
        @JavascriptInterface
        fun getSign() {
            // Request code 0; onActivityResult does not check the code and handles any RESULT_OK.
            activity.startActivityForResult(Intent(activity, PaySignActivity::class.java),0)
        }

        @JavascriptInterface
        fun getInputOut(telephone:String, phone:String) {
            PayAgreementActivity.telephone = telephone
            PayAgreementActivity.phone = phone
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Expects a Bitmap extra named "HTML"; data!! throws if RESULT_OK comes with no
            // intent.
            val signBase64 = BitmapUtil.bitmapToBase64NoWarp(data!!.getParcelableExtra<Bitmap>("HTML"))
            p_a_web?.loadUrl("javascript:setSign(\"data:image/jpg;base64,${signBase64}\");")
        };
    }
}

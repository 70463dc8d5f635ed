/*
 * Hosts the main screen. Three bottom tabs switch fragments in one container. A repeating timer
 * asks the server about service state and logs the user out on expiry or a bad status. A
 * process-wide lifecycle callback sends the user to face login when the app returns from the
 * background after more than a minute. onCreate builds the tabs, starts the timer, and registers
 * the callback only if the shared isAppHideCall flag is still false; onDestroy cancels pending
 * timer posts, unregisters the callback and clears the flag.
 */
package com.meltavan.zhly.main

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.meltavan.tool.loge
import com.meltavan.tool.toast
import com.meltavan.tool.discreteness.UseFragmentManager
import com.meltavan.tool.http.Http
import com.meltavan.tool.system.signPermissions
import com.meltavan.zhly.AppController
import com.meltavan.zhly.R
import com.meltavan.zhly.APP_ID
import com.meltavan.zhly.SDK_KEY
import com.meltavan.zhly.LOGIN_OUT
import com.meltavan.zhly.TIME_UP_CLOCK
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.isAppHideCall
import com.meltavan.zhly.appController
import com.meltavan.zhly.user
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.login.LoginActivity
import com.arcsoft.face.FaceEngine

import java.util.ArrayList

//主界面
class MainActivity : AppCompatActivity() {
    var backTime: Long = 0
    /**
     * showMipmap holds the off icon of the currently highlighted tab and is 0 until a tab is first
     * selected; showText is that tab's view.
     */
    var showFragment: Fragment? = null
    var showMipmap = 0
    var showText: TextView? = null

    /**
     * Goes through the tab's own click listener, so the fragment and the tab icons stay in step.
     */
    fun toStateFragment() {
        findViewById<TextView>(R.id.to_state_fragment).performClick()
    }

    /**
     * The order is fixed by Init: 0 is MainFragment, 1 is RoomStateFragment and 2 is MineFragment.
     * The listeners and onNewIntent index by it.
     */
    var fragments = ArrayList<Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signPermissions()
        setContentView(R.layout.activity_main)
        // Init looks up views, so it must run after setContentView.
        Init()
        timeUpClock()
        if(!isAppHideCall){
            hideApp()
        }
    }

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, so the server is asked every three hours.
     */
    var timeUp: Long = 3 * 60 * 60 * 1000
    /**
     * Starting at 1 means the first start the callback sees does not count as a return to the
     * foreground.
     */
    var activityCount = 1
    val handler = Handler()

    /**
     * Posts one request after timeUp. It reschedules only from a success response whose status is
     * "0000"; any other status, a missing success call or an exception stops polling.
     */
    fun timeUpClock() {
        handler.postDelayed({
            try {
                addData(addData(buildParam(), "lvbm", user.lvbm), "phone", user.phone).apply {
                    Http.postjson {
                        url = TIME_UP_CLOCK
                        jsonParam = toParamString(this@apply)
                        success {
                            // The checks run in order (lgdq "1", then lgzt not "0", then appdq
                            // "1"), and only the first match kicks out.
                            if (it.get("status") as String == "0000") {
                                if (it.get("lgdq") as String == "1") {
                                    kickOut("服务到期")
                                } else if (it.get("lgzt") as String != "0") {
                                    kickOut("旅馆状态异常")
                                } else if (it.get("appdq") as String == "1") {
                                    kickOut("app服务到期")
                                }
                                // After kickOut, finish() has made isFinishing true, so no further
                                // poll is posted.
                                if (!isFinishing) timeUpClock()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, timeUp)
    }

    private var appStartedTime: Long = 0
    private var appStopTime: Long = 0
    private var hideCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * The background time allowed before face login is required, in milliseconds (one minute).
     */
    val DELAY = 60000

    private fun hideApp() {
        isAppHideCall = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // A count of 0 means no activity was started, so this start is the app coming back
                // to the foreground.
                if (activityCount == 0) {
                    ">>>>>>>>>>>>>>>>>>>App切到前台".loge()
                    appStartedTime = System.currentTimeMillis()
                    // Example: stopped at t and started at t + 90,000, so 90,000 > 60,000 and face
                    // login opens, replacing this activity.
                    if (appStartedTime - appStopTime > DELAY) {
                        startActivity(Intent(this@MainActivity, FaceLoginActivity::class.java).apply {
                            putExtra(FaceLoginActivity.FACEFLAG, FaceLoginActivity.ONEBYANY)
                        })
                        finish()
                        ">>>>>>>>>>>>>>>>>>>时间过长${appStartedTime - appStopTime}".loge()
                    }
                }
                activityCount++
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                activityCount--
                appStopTime = System.currentTimeMillis()
                if (activityCount == 0) {
                    ">>>>>>>>>>>>>>>>>>>App切到后台".loge()
                }
            }

            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }.also { hideCallbacks = it })
    }




    /**
     * Shows msg, tells the server to log out, starts login with auto-login off, reports the
     * offline state to appController and closes this screen.
     */
    fun kickOut(msg: String) {
        msg.toast(this)
        loginOut()
        startActivity(Intent(this, LoginActivity::class.java).apply {
            putExtra(LoginActivity.NOT_AUTO_LOGIN, 999)
            // NEW_TASK with CLEAR_TASK drops the current back stack, so login becomes the only
            // screen.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
        appController.onOffline(AppController.EXPIRE)
        finish()
    }

    fun Init() {
        fragments.add(MainFragment())
        fragments.add(RoomStateFragment())
        fragments.add(MineFragment())
        findViewById<TextView>(R.id.to_msg_fragment).setOnClickListener { view ->
            if (showFragment !is MainFragment) {
                UseFragmentManager.showFragment(
                    showFragment,
                    fragments[0],
                    supportFragmentManager,
                    R.id.main_fragment_ll
                )
                // Assigned after the call, so the previous fragment is the one passed as the first
                // argument.
                showFragment = fragments[0]
                SetTop(
                    view as TextView,
                    R.mipmap.main_on_icon,
                    R.mipmap.main_off_icon
                )
            }

        }
        findViewById<TextView>(R.id.to_state_fragment).setOnClickListener { view ->
            if (showFragment !is RoomStateFragment) {
                UseFragmentManager.showFragment(
                    showFragment,
                    fragments[1].also { showFragment = it },
                    supportFragmentManager,
                    R.id.main_fragment_ll
                )
                SetTop(
                    view as TextView,
                    R.mipmap.fangtai_on_icon,
                    R.mipmap.fangtai_off_icon
                )
            }
        }
        findViewById<TextView>(R.id.to_mine_fragment).setOnClickListener { view ->
            if (showFragment !is MineFragment) {
                UseFragmentManager.showFragment(
                    showFragment,
                    fragments[2].also { showFragment = it },
                    supportFragmentManager,
                    R.id.main_fragment_ll
                )
                SetTop(
                    view as TextView,
                    R.mipmap.mine_on_icon,
                    R.mipmap.mine_off_icon
                )
            }
        }
        // Selects the first tab at startup. Because showMipmap is still 0, no earlier icon is
        // reset.
        findViewById<TextView>(R.id.to_msg_fragment).performClick()

        // Activation runs off the main thread and its result is ignored.
        Thread(Runnable {
            FaceEngine.activeOnline(this, APP_ID, SDK_KEY)
        }).start()

    }

    /**
     * Puts selectedId on the tapped tab and restores the stored off icon on the previous tab.
     * hintId is kept for when another tab is chosen. setCompoundDrawables needs explicit bounds,
     * hence setBounds.
     */
    fun SetTop(view: TextView, selectedId: Int, hintId: Int) {
        val drawable = resources.getDrawable(selectedId)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        view.setCompoundDrawables(null, drawable, null, null)
        if (showMipmap != 0) {
            val previousDrawable = resources.getDrawable(showMipmap)
            previousDrawable.setBounds(0, 0, previousDrawable.minimumWidth, previousDrawable.minimumHeight)
            showText?.setCompoundDrawables(null, previousDrawable, null, null)
        }
        showText = view
        showMipmap = hintId
    }


    override fun onBackPressed() {
        // First press at t shows the hint; a second press at t + 2000 gives 2000 ≤ 3000 and exits.
        // backTime is refreshed on every press.
        if (System.currentTimeMillis() - backTime > 3000) {
            "再按一次退出应用".toast(this)
        } else {
            finish()
        }
        backTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending poll so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null)
        // Clearing the flag lets the next MainActivity register its own callback.
        hideCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it); isAppHideCall = false }
    }

    /**
     * Sends a logout request with the user's phone; both the success and failure handlers are
     * empty.
     */
    fun loginOut() {
        addData(buildParam(), "phone", user.phone).apply {
            Http.postjson {
                url = LOGIN_OUT
                jsonParam = toParamString(this@apply)
                success {

                }
                fail {

                }
            }
        }
    }

    /**
     * When this activity is reused, the MineFragment at index 2 reloads its data.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (fragments.size > 0) {
            (fragments[2] as MineFragment).getData()
        }
    }
}

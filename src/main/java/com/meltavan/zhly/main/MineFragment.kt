/*
 * Shows the current store's details on the personal page and offers navigation and logout.
 * onViewCreated calls init, which wires the logout, employees and pay-info controls and sets the
 * pay-amount label from the app name. init then calls getData, which posts lvbm and phone to
 * MINE_INFO and fills the store TextViews from the reply. Logout goes through askLogout, which
 * shows a dialog whose confirm button calls loginOut. A successful LOGIN_OUT reply sends the user
 * to LoginActivity and finishes the host activity.
 */
package com.meltavan.zhly.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.meltavan.tool.http.Http
import com.meltavan.tool.system.getAppName
import com.meltavan.tool.toast
import com.meltavan.zhly.LOGIN_OUT
import com.meltavan.zhly.MINE_INFO
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.camera2.setNeedPasswordLogin
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.nocard.PayInfoActivity
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user

class MineFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_mine,container,false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init relies on requireView, so it must run here, after the view exists, rather than in
        // onCreateView.
        init()
    }
    fun init(){
        requireView().findViewById<TextView>(R.id.mine_quit_login).setOnNotFastClick { askLogout() }
        requireView().findViewById<LinearLayout>(R.id.mine_to_employees).setOnClickListener {
            startActivity(Intent(activity,EmployeesActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.mine_app_pay_amount).setOnClickListener {
            startActivity(Intent(activity,PayInfoActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.mine_app_pay_amount_name).text="${activity?.getAppName()}${resources.getString(R.string.app_pay_amount)}"
        getData()
    }
    /**
     * 获取当前门店信息
     */
    fun getData(){
        // The request body carries the logged-in user's lvbm and phone and is turned into a JSON
        // string below.
        val p = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("phone",user.phone)
        Http.postjson {
            url= MINE_INFO
            jsonParam= p.toParamString()
            success {
                // Fields are read only when status equals "0000"; any other status leaves the
                // views as they are.
                if(it["status"] as String  == "0000"){
                    // The reply may arrive after the view is gone; returning early here keeps the
                    // requireView calls below from throwing.
                    if(view?.findViewById<TextView>(R.id.mine_hotel_name)==null){
                        return@success
                    }
                    requireView().findViewById<TextView>(R.id.mine_hotel_name).text= it["lvmc"] as String
                    requireView().findViewById<TextView>(R.id.mine_app_downtime).text=
                        "到期时间:${it["dqrq"]}"
                    requireView().findViewById<TextView>(R.id.mine_hotel_number).text= it["lvbm"] as String
                    requireView().findViewById<TextView>(R.id.mine_hotel_city).text= it["ssds"] as String
                    requireView().findViewById<TextView>(R.id.mine_hotel_county).text= it["ssqx"] as String
                    requireView().findViewById<TextView>(R.id.mine_hotel_address).text= it["xxdz"] as String
                    requireView().findViewById<TextView>(R.id.mine_hotel_name).text.length
                }
            }
        }
    }

    /**
     * 询问注销
     */
    fun askLogout(){
        // It is declared before the dialog exists so both button lambdas can capture it;
        // builder.show() assigns it before any click can run.
        var success: AlertDialog? = null
        // The cast requires the fragment to be hosted by MainActivity; any other host would throw
        // ClassCastException.
        val builder = AlertDialog.Builder(activity as MainActivity)
        val log = layoutInflater.inflate(R.layout.dialog_logout,null,false)
        log.findViewById<TextView>(R.id.logout_log_cancel).setOnNotFastClick {
            success?.dismiss()
        }
        log.findViewById<TextView>(R.id.logout_log_enter).setOnNotFastClick {
            // loginOut only starts the request, so the dialog closes right away, before the reply
            // arrives.
            loginOut()
            success?.dismiss()
        }
        builder.setView(log)
        success = builder.show()
    }

    /**
     * 执行注销
     */
    fun loginOut(){
        val p = buildParam().addData("phone",user.phone)
        Http.postjson {
            url=LOGIN_OUT
            jsonParam=p.toParamString()
            success {
                // On "0000" the password-login flag is set before LoginActivity starts with the
                // NOT_AUTO_LOGIN extra, and the host activity is then finished.
                if((it["status"] as String).equals("0000")){
                    setNeedPasswordLogin(true)
                    startActivity(Intent(activity, LoginActivity::class.java).putExtra(LoginActivity.NOT_AUTO_LOGIN,999))
                    activity?.finish()
                }else{
                    val m = it["message"] as String
                    // If the fragment has no activity, the callback returns and no toast is shown.
                    m.toast(activity ?: return@success)
                }
            }
            // Request failures show a fixed network-error toast, which is also skipped when the
            // fragment is detached.
            fail {
                "网络错误".toast(activity ?: return@fail)
            }
        }
    }
}

/*
 * Shows the signed-in user's invoice records in a paged list. A right-hand drawer filters the list
 * by date range, payment state and invoicing state. The shared `list` and `page` hold what is
 * shown: submitting a filter or pulling to refresh clears the list and resets page to 1 before a
 * new request, while loading more increments page first. Tapping a row opens a payment, invoicing
 * or PDF screen chosen by the row's states. The delete icon opens a confirmation dialog, and the
 * row is removed only when the server answers with status "0000".
 */
package com.meltavan.zhly.invoice

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.meltavan.tool.http.Http
import com.meltavan.tool.system.DateAndTime
import com.meltavan.zhly.R
import com.meltavan.zhly.DELETE_INVOICE_RECORD
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference

class InvoiceRecordActivity : AppCompatActivity() {


    /**
     * Backing data for the ListView adapter, which keeps a reference to this same list; after each
     * clear or remove, notifyDataSetChanged must be called so the view does not show stale rows.
     */
    val list = ArrayList<InvoiceRecordAdapter.InvoiceRecordItem>()

    /**
     * One-based page number sent with page requests; reset to 1 whenever the list is cleared.
     */
    var page = 1

    /**
     * Passed to the adapter so a row's delete control can report its position back to this
     * activity's confirmation flow.
     */
    val deleteCall:(Int)->Unit = {
        deleteLog(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_record)

        findViewById<View>(R.id.i_r_bar).findViewById<ImageView>(R.id.bar_left_back).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.i_r_bar).findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.invoice_record)
        findViewById<View>(R.id.i_r_bar).findViewById<TextView>(R.id.bar_right).setOnClickListener {
            findViewById<DrawerLayout>(R.id.i_r_drawer_l).openDrawer(Gravity.RIGHT)
        }

        // The adapter is built once here and later reached by casting the ListView adapter to
        // BaseAdapter.
        findViewById<ListView>(R.id.i_r_list).adapter = InvoiceRecordAdapter(this, list, deleteCall)

        findViewById<ListView>(R.id.i_r_list).setOnItemClickListener { _, _, i, _ ->
            continueInvoice(i)
        }

        // Clearing the list before the request keeps old pages from sitting above the fresh first
        // page.
        findViewById<SmartRefreshLayout>(R.id.i_r_refreshLayout).setOnRefreshListener {
            // Closes the pull-down indicator after 1000 ms, independent of when the request
            // finishes.
            it.finishRefresh(1000)
            //下拉刷新从第一页重新开始。
            list.clear()
            (findViewById<ListView>(R.id.i_r_list).adapter as BaseAdapter).notifyDataSetChanged()
            page = 1
            freshData()
        }
        findViewById<SmartRefreshLayout>(R.id.i_r_refreshLayout).setOnLoadMoreListener {
            //上拉加载更多，页数加一。
            page++
            //请求数据时会通过page页数添加到请求参数中。
            freshData()
        }

        initScreen()

        // The first load sends empty payment and invoicing states, with the default date range
        // already set by initScreen, so initScreen must run first.
        getPageData("","")

    }

    fun initScreen() {
        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<ImageView>(R.id.close).setOnClickListener {
            findViewById<DrawerLayout>(R.id.i_r_drawer_l).closeDrawers()
        }

        //默认开始时间为六天前
        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.start_time).text = DateAndTime.setDate(-(24*60*60*1000L * 6))

        // Both date fields share openTimeSelect, which writes the chosen date back into the tapped
        // TextView; getPageData later reads these texts as the range.
        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.start_time).setOnClickListener {
            openTimeSelect(it as TextView)
        }

        // The default range runs from six days ago, an offset of 24*60*60*1000*6 = 518,400,000 ms,
        // to today.
        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.over_time).text = DateAndTime.getNowDate()

        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.over_time).setOnClickListener {
            openTimeSelect(it as TextView)
        }

        // The payment spinner is filled from the pay_states array; the selected index, not its
        // label, is what gets sent.
        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<Spinner>(R.id.pay_state_spinner).adapter =
            ArrayAdapter(this,
                R.layout.item_nav_state,
                resources.getStringArray(R.array.pay_states)
            )

        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<Spinner>(R.id.invoice_state_spinner).adapter =
            ArrayAdapter(this, R.layout.item_nav_state
                , resources.getStringArray(R.array.invoice_states))

        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.nav_cancel).setOnClickListener {
            findViewById<DrawerLayout>(R.id.i_r_drawer_l).closeDrawers()
        }

        // Applying a filter restarts paging from page 1 on an empty list, then closes the drawer.
        findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.nav_enter).setOnClickListener {

            //这里才是请求的入口，筛选事件。
            list.clear()
            (findViewById<ListView>(R.id.i_r_list).adapter as BaseAdapter).notifyDataSetChanged()
            page = 1
            // Spinner positions are sent as strings, so the third entry of either spinner is sent
            // as "2".
            getPageData(
                findViewById<View>(R.id.i_r_nav_screen_include).findViewById<Spinner>(R.id.pay_state_spinner).selectedItemPosition.toString(),
                findViewById<View>(R.id.i_r_nav_screen_include).findViewById<Spinner>(R.id.invoice_state_spinner).selectedItemPosition.toString()
            )
            findViewById<DrawerLayout>(R.id.i_r_drawer_l).closeDrawers()
        }
    }

    /**
     * Sends only the login code under the key "loginCode"; the shown closure receives the request
     * parameters and the loading helper.
     */
    fun freshData() {
        val loadUtils = onLoad(this)
        val initParam = addData(buildParam(),"loginCode", user.lvbm)
        Http.postjson(InvoiceRecordActivityFreshDataClosure(this, initParam, loadUtils))
    }



    /**
     * 请求分页数据需要多传的入参
     * @param zfzt 支付状态
     * @param kpzt 开票状态
     */
    fun getPageData(zfzt:String, kpzt : String){
        val loadUtils = onLoad(this)
        // Nested addData calls build the parameters from the inside out: lvbm, then zfzt, then
        // kpzt.
        val initParam = addData(addData(addData(buildParam(),
            "lvbm",user.lvbm),
            "zfzt",zfzt),//支付状态
            "kpzt",kpzt)//开票状态
        // Dates go in as the field texts exactly as displayed, together with the current page.
        val prams =
            addData(
                addData(
                    addData(initParam, "cjsjStart", findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.start_time).text.toString()),
                    "cjsjEnd", findViewById<View>(R.id.i_r_nav_screen_include).findViewById<TextView>(R.id.over_time).text.toString()
                ),
                "page",
                page
            )
        Http.postjson(InvoiceRecordActivityGetPageDataClosure(this, prams, loadUtils))
    }


    /**
     * 继续开票操作
     */
    fun continueInvoice(position : Int){
        // The position comes straight from the ListView click and indexes the shared list.
        val item = list[position]
        //判断是否支付
        if (item.payState == "0"){//未支付，跳转支付页面

            val intent = Intent(this,HotelPayActivity::class.java)
            // Unit price is amount divided by number, so amount "100" and number "4" give "25.0".
            // A number of "0" gives "Infinity", and a non-numeric string throws
            // NumberFormatException.
            intent.putExtra("ORDER", PayInvoiceActivity.PayInvoiceInfo(item.amount,item.number ,(item.amount.toDouble()/item.number.toInt()).toString(),"",item.id,""))
            startActivity(intent)
        }else if(item.invoiceState == "0"){//未开票，跳转开票页面

            // Reached only when payState is not "0", so the payment step has been passed.
            val intent = Intent(this,InvoiceCodeActivity::class.java)
            intent.putExtra("ORDER", PayInvoiceActivity.PayInvoiceInfo(item.amount,item.number ,(item.amount.toDouble()/item.number.toInt()).toString(),"",item.id,""))
            startActivity(intent)
        }else if (item.payState == "1" && item.invoiceState == "1"){
            //查看发票
            var intent = Intent(this,InvoicePdfActivity::class.java)
            // Only rows with both states equal to "1" reach this branch; any other combination of
            // states does nothing.
            intent.putExtra(InvoicePdfActivity.URL,item.url)
            startActivity(intent)
        }

    }

    private fun deleteLog(pos : Int) {
        // The AtomicReference lets click handlers created before the dialog exists dismiss it once
        // it is stored below.
        val alertDialog = AtomicReference<AlertDialog?>(null)
        val view = layoutInflater.inflate(R.layout.dialog_give_up, null, false)
        view.findViewById<TextView>(R.id.pay_give_up_title).text = resources.getString(R.string.is_delete_title)
        view.findViewById<TextView>(R.id.pay_give_up_text).text = resources.getString(R.string.is_delete_text)
        view.findViewById<TextView>(R.id.pay_give_up_cancel).setOnNotFastClick(InvoiceRecordActivityDeleteLogClosure(alertDialog))
        view.findViewById<TextView>(R.id.pay_give_up_enter).setOnNotFastClick {
            alertDialog.get()?.dismiss()
            //列信息删除对应的删除请求
            delete(pos)
        }
        // show() both displays the dialog and returns it, so the reference is filled right after
        // the dialog appears.
        alertDialog.set(AlertDialog.Builder(this)
            .setView(view)
            .show())
        // A transparent window background lets the custom dialog_give_up layout supply its own
        // look.
        alertDialog.get()?.window?.setBackgroundDrawableResource(android.R.color.transparent)

    }

    fun delete(pos: Int) {
        // The row's id is sent as "ddbh". The position is captured now and used again when the
        // response arrives.
        var param = addData(addData(buildParam(), "lvbm", user.lvbm), "ddbh", list[pos].id)
        Http.postjson {
            url = DELETE_INVOICE_RECORD
            jsonParam = toParamString(param)
            success {
                //返回成功状态时移除该条记录并刷新列表。
                if ((it.get("status") as String) == "0000"){
                    // Removal happens only on status "0000"; other statuses and failures leave the
                    // list unchanged.
                    list.removeAt(pos)
                    (findViewById<ListView>(R.id.i_r_list).adapter as BaseAdapter).notifyDataSetChanged()
                }
            }
            fail {
            }
        }
    }

    /**
     * 打开时间选择框
     */
    fun openTimeSelect(tv : TextView){
        val instance = Calendar.getInstance()

        // The dialog opens on today's date; Calendar.MONTH is zero-based (January is 0), which
        // matches what DatePickerDialog expects.
        val year = AtomicReference<Int?>(instance[Calendar.YEAR])
        val month = AtomicReference<Int?>(instance[Calendar.MONTH])
        val day = AtomicReference<Int?>(instance[Calendar.DATE])
        DatePickerDialog(this,
            InvoiceRecordActivityOpenTimeSelectDatePickerDialogClosure(year, month, day, tv),
            year.get()!!,
            month.get()!!,
            day.get()!!
        ).show()
    }
}

/*
 * Shows a line chart built from data fetched once when the screen is created. onCreate sets the
 * layout, wires the title bar's back button and title, then posts the user's lvbm as JSON. A reply
 * with an accepted status refills tjxxBeanList and the count text before initData hands the list
 * to a LineChartManager; a failed request only closes the loading dialog and shows a toast.
 */
package com.meltavan.zhly.dataform

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.zhly.GET_DATA_FORM
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.github.mikephil.charting.charts.LineChart

class DataFormActivity : AppCompatActivity() {
    var lineChartManager: LineChartManager? = null

    data class TjxxBean(val tjrq: String, val rzrs: String)

    /**
     * Reused across replies and cleared before each refill, so repeated loads do not append
     * duplicate points.
     */
    var tjxxBeanList = ArrayList<TjxxBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_line_chart)

        initView()

        initDataForm()
    }

    private fun initView() {
        findViewById<View>(R.id.l_c_bar).findViewById<ImageView>(R.id.bar_left_back).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.l_c_bar).findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.data_c)
    }

    fun initDataForm() {
        val loading = onLoad(this)
        val param = buildParam().addData("lvbm", user.lvbm)
        Http.postjson {
            url = GET_DATA_FORM
            jsonParam = param.toParamString()
            success { json ->
                loading?.dismiss()
                // Only these three status codes fill the chart; any other status changes nothing
                // on screen beyond closing the loading dialog.
                when (json["status"] as String) {
                    "0000", "0004", "0005" -> {
                        tjxxBeanList.clear()
                        findViewById<TextView>(R.id.tv_stay_num).text = json["drrz"] as String? + "人"
                        // Each element must be a map holding tjrq and rzrs; a non-list value or a
                        // non-map element makes the cast throw.
                        val tjxx = json["tjxx"] as ArrayList<*>
                        for (one in tjxx) {
                            val tempData = one as Map<*, *>
                            tjxxBeanList.add(TjxxBean(tempData["tjrq"].toString(), tempData["rzrs"].toString()))
                        }
                        initData()
                    }
                }
            }
            fail {
                loading?.dismiss()
                toast("网络错误", this@DataFormActivity)
            }
        }
    }

    private fun initData() {
        // A new manager wraps the same chart view on every call; data is set first, then the fill
        // drawable and the marker view.
        lineChartManager = LineChartManager(findViewById<LineChart>(R.id.linchart_dataform))
        //设置图表数据
        lineChartManager?.showLineChart(tjxxBeanList, "入住人数", resources.getColor(R.color.colorPrimary))

        val drawable = resources.getDrawable(R.drawable.fade_blue)
        lineChartManager?.setChartFillDrawable(drawable)

        lineChartManager?.setMarkerView(this)
    }


}

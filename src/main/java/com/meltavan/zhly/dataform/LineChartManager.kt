package com.meltavan.zhly.dataform

import android.content.Context
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.meltavan.zhly.R
import com.meltavan.zhly.utils.DateUtil

//入住人数折线图：横轴为日期(MM-dd)，纵轴为人数
class LineChartManager(val lineChart: LineChart) {
    private var dataSet: LineDataSet? = null

    fun showLineChart(list: ArrayList<DataFormActivity.TjxxBean>, label: String, color: Int) {
        val entries = list.mapIndexed { i, bean -> Entry(i.toFloat(), bean.rzrs.toFloatOrNull() ?: 0f) }
        dataSet = LineDataSet(entries, label).apply {
            setColor(color)
            setDrawFilled(true)
        }
        lineChart.xAxis.valueFormatter = IndexAxisValueFormatter(list.map { DateUtil.formatDateToMD(it.tjrq) })
        lineChart.data = LineData(dataSet)
        lineChart.invalidate()
    }

    fun setChartFillDrawable(drawable: Drawable) {
        dataSet?.fillDrawable = drawable
        lineChart.invalidate()
    }

    fun setMarkerView(context: Context) {
        val marker = MarkerView(context, R.layout.marker_line_chart)
        marker.chartView = lineChart
        lineChart.marker = marker
    }
}

/*
 * Date-set listener that writes the picked year, month and day into three shared AtomicReferences
 * for the caller to read later. It also shows the picked date in the TextView as year-month-day
 * text.
 */
package com.meltavan.zhly.invoice

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

internal class InvoiceRecordActivityOpenTimeSelectDatePickerDialogClosure : DatePickerDialog.OnDateSetListener {
    private val mYear: AtomicReference<Int?>
    private val mMonth: AtomicReference<Int?>
    private val mDay: AtomicReference<Int?>
    private val tv: TextView

    constructor(mYear: AtomicReference<Int?>, mMonth: AtomicReference<Int?>, mDay: AtomicReference<Int?>, tv: TextView) : super() {
        this.mYear = mYear
        this.mMonth = mMonth
        this.mDay = mDay
        this.tv = tv
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        mYear.set(year)
        // The stored month stays zero-based as the picker gives it, and only the displayed text
        // adds one. For example, the picker's 2 is stored as 2 and shown as 3.
        mMonth.set(month)
        mDay.set(dayOfMonth)
        // month is zero-based in the picker
        val s = year.toString() + "-" + (month + 1) + "-" + dayOfMonth
        // Parts are not zero-padded, so a one-digit month or day shows as a single digit.
        tv.text = s
    }

}

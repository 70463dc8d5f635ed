package com.meltavan.zhly.nocard

import com.meltavan.zhly.widget.Picker
import java.util.concurrent.atomic.AtomicReference

class PayInfoActivityOpenTicketTypeClosure3(selectIndex: AtomicReference<Int?>) : Picker.onSelectListener {

    private val selectIndex = selectIndex

    override fun onSelect(pickers: Picker.GetConfigReq) {
        selectIndex.set(pickers.id.toInt())
    }

    override fun defSelect(pickers: Picker.GetConfigReq) { }
}

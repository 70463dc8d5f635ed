/*
 * Fills the guest detail screen from a successful query response map, but only when its status is
 * "0000". Both photos are base64-decoded into image views, and the text fields are set from the
 * map's keys.
 */
package com.meltavan.zhly.exitroom

import com.meltavan.tool.bitmap.base64ToBitmap
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.utils.NumberUtil
import kotlinx.android.synthetic.main.activity_single_info.*

// 将查询到的客人信息填入界面
internal class SingleInfoActivityGetInfoSuccessClosure(private val closure: SingleInfoActivityGetInfoClosure) :
    (SuccessData) -> Unit {
    // Read through the closure on each access rather than stored here.
    private val activity: SingleInfoActivity
        get() = closure.activity

    override fun invoke(it: SuccessData) {
        // Any other status leaves every view unchanged. A missing or non-string status makes the
        // cast throw.
        if (it["status"] as String == "0000") {
            val zjzp = it["zjzp"] as String
            val xczp = it["xczp"] as String
            // Empty photo strings skip decoding, so the image view keeps whatever it showed
            // before.
            if (zjzp.isNotEmpty() && zjzp != "")
                activity.s_i_passport_photo.setImageBitmap(zjzp.base64ToBitmap())
            if (xczp.isNotEmpty() && xczp != "")
                activity.s_i_scene_photo.setImageBitmap(xczp.base64ToBitmap())
            activity.s_i_room_type.run { text = it["fjlx"] as CharSequence? }
            activity.s_i_room_number.run { text = it["fjbm"] as CharSequence? }
            activity.s_i_name.run { text = it["xm"] as CharSequence? }
            // The ID number goes through NumberUtil.hideId instead of being shown as received.
            activity.s_i_id_card.run { text = NumberUtil.hideId(it["zjhm"] as String?) }
            activity.s_i_stay_time.run { text = it["rzsj"] as CharSequence? }
            activity.s_i_phone.run { text = it["lxdh"] as CharSequence? }
            activity.s_i_license_plate_number.run { text = it["cphm"] as CharSequence? }
        }
    }
}

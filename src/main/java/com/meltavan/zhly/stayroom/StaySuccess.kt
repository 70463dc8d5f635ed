/*
 * Handles the stay reply. On "0000" it plays a success sound and resets the form for the next
 * guest: card data, name, ID number, phone, plate and room label. Any other status shows the
 * server's message and keeps the form intact.
 */
package com.meltavan.zhly.stayroom

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.meltavan.tool.http.SuccessData
import com.meltavan.tool.toast
import com.meltavan.zhly.R
import com.meltavan.zhly.utils.MediaPlayerUtil

internal class StaySuccess(val request: StayRequest):(SuccessData) ->Unit{
    override fun invoke(data: SuccessData) {
        if ((data["status"] as String) == "0000") {
            MediaPlayerUtil.playAudio(request.activity, "stay_suc.mp3")
            // Clearing idCardInfo forces a new card read before the next submission can use card
            // data.
            request.activity.idCardInfo = null
            request.activity.findViewById<TextView>(R.id.s_r_name).text = ""
            request.activity.findViewById<TextView>(R.id.s_r_id_card_number).text = ""
            // The room label returns to its prompt text and grey colour, matching an unselected
            // room.
            request.activity.findViewById<TextView>(R.id.s_r_room_number).text = request.activity.resources.getString(R.string.please_select_room_id)
            request.activity.findViewById<EditText>(R.id.s_r_phone).setText("")
            request.activity.findViewById<EditText>(R.id.s_r_license_plate).setText("")
            request.activity.findViewById<TextView>(R.id.s_r_room_number).setTextColor(request.activity.resources.getColor(R.color.textGary))
            request.activity.findViewById<ImageView>(R.id.inpnt_id_card).setImageResource(R.mipmap.def_id_card)
        } else {
            toast(data["message"] as String, request.activity)
        }
        // Runs on both branches, so the loading dialog closes whether the server accepted or
        // refused.
        request.dialog?.dismiss()
    }
}

/*
 * Loads and displays one guest's check-in record, which is identified by the three constructor
 * values. onViewCreated takes those values back from the saved bundle when one exists, then calls
 * getInfo. getInfo shows a loading dialog and posts the user's lvbm plus the three values as JSON
 * to GET_SINGLE_INFO. On status "0000" it fills the photo and text views from the response map.
 */
package com.meltavan.zhly.RoomStatus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.meltavan.tool.bitmap.base64ToBitmap
import com.meltavan.tool.http.Http
import com.meltavan.zhly.GET_SINGLE_INFO
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.meltavan.zhly.utils.NumberUtil

class GuestInfoFragment(var ddlsh:String = "",var sfjn:String = "",var roomid:String = "") :Fragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_guest_info,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The array order ddlsh, sfjn, roomid must match the one written in onSaveInstanceState.
        // On a first creation the bundle is null, so the constructor values stay.
        savedInstanceState?.getStringArray("guest")?.let { ddlsh = it[0]; sfjn = it[1]; roomid = it[2] }
        getInfo()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray("guest", arrayOf(ddlsh, sfjn, roomid))
    }

    fun getInfo(){
        val dialog = onLoad()
        val param = buildParam().addData("lvbm",user.lvbm).addData("ddlsh",ddlsh).addData("roomid",roomid).addData("sfjn",sfjn)
        Http.postjson{
            setUrl(GET_SINGLE_INFO)
            setJsonParam(param.toParamString())
            success { it ->
                var status = it["status"] as String
                // A null view means the view was destroyed before the response arrived; the
                // requireView calls below depend on this check.
                if (status.equals("0000") && view != null){
                    var lkxxArr = it["lkxx"] as ArrayList<*>
                    var zjzp = it["zjzp"] as String?
                    var xczp = it["xczp"] as String?
                    if (zjzp != null && !zjzp.equals("")){
                        requireView().findViewById<ImageView>(R.id.s_i_passport_photo).setImageBitmap(zjzp.base64ToBitmap())
                    }
                    if (xczp != null && !xczp.equals("")){
                        requireView().findViewById<ImageView>(R.id.s_i_scene_photo).setImageBitmap(xczp.base64ToBitmap())
                    }
                    requireView().findViewById<TextView>(R.id.s_i_room_type).setText(it["fjlx"] as CharSequence?)
                    requireView().findViewById<TextView>(R.id.s_i_room_number).setText(it["fjbm"] as CharSequence?)
                    requireView().findViewById<TextView>(R.id.s_i_name).setText(it["xm"] as CharSequence?)
                    // The ID number is masked by NumberUtil.hideId before display. Unlike the
                    // other fields, zjhm is cast to a non-null String, so a missing value throws.
                    requireView().findViewById<TextView>(R.id.s_i_id_card).setText(NumberUtil.hideId(it["zjhm"] as String))
                    requireView().findViewById<TextView>(R.id.s_i_stay_time).setText(it["rzsj"] as CharSequence?)
                    requireView().findViewById<TextView>(R.id.s_i_phone).setText(it["lxdh"] as CharSequence?)
                    requireView().findViewById<TextView>(R.id.s_i_license_plate_number).setText(it["cphm"] as CharSequence?)
                }
                // The dialog is dismissed whether or not the status was "0000".
                dialog.dismiss()
            }

            fail {
                dialog.dismiss()
            }
        }
    }
}

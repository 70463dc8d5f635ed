/*
 * Turns each team member into a freshly inflated list row with a face photo decoded from Base64, a
 * pass tip, a room number and a face_d icon. Rows whose xm is empty stay as placeholders; for the
 * rest, tapping face_d passes the row position back through deleteCall, so the caller reads
 * memberList at that same index.
 */
package com.meltavan.zhly.teamstay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R

class TeamMemberAdapter(
    val activity: AppCompatActivity,
    val memberList: java.util.ArrayList<TeamStayActivity.Member>,
    val deleteCall:(Int)->Unit
) :
    BaseAdapter() {
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val convertView = activity.layoutInflater.inflate(R.layout.item_team_member, parent, false)
        // An empty xm marks an unfilled slot: its tip, room and face_d views are hidden with
        // INVISIBLE, so they still keep their space in the layout.
        if (memberList[position].xm == ""){
            convertView.findViewById<TextView>(R.id.face_tip_text).visibility = View.INVISIBLE
            convertView.findViewById<TextView>(R.id.member_room_number).visibility = View.INVISIBLE
            convertView.findViewById<ImageView>(R.id.face_d).visibility = View.INVISIBLE
        }else{
            // When zjzp is empty, face_photo keeps whatever image the inflated layout gives it.
            if (memberList[position].zjzp != ""){
                convertView.findViewById<ImageView>(R.id.face_photo).setImageBitmap(base64ToBitmap(memberList[position].zjzp))
            }
            if (memberList[position].dbxsd == "通过"){
                convertView.findViewById<TextView>(R.id.face_tip_text).text = activity.resources.getString(R.string.face_check_pass)
                convertView.findViewById<TextView>(R.id.face_tip_text).apply {
                    this?.setTextColor(activity.resources.getColor(R.color.mainColor))
                }
            }
            // An empty fjbm shows fixed placeholder text in place of a room number.
            if (memberList[position].fjbm == ""){
                convertView.findViewById<TextView>(R.id.member_room_number).text = "未选房"
            }else{
                convertView.findViewById<TextView>(R.id.member_room_number).text = memberList[position].fjbm
            }
            convertView.findViewById<ImageView>(R.id.face_d).visibility = View.VISIBLE
            convertView.findViewById<ImageView>(R.id.face_d).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    deleteCall(position)
                }

            })

        }
        return convertView
    }
    override fun getItem(position: Int): Any {
        return memberList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return memberList.size
    }

    /**
     * Decodes the Base64 text with the DEFAULT flag into raw bytes, then decodes the whole byte
     * array into a Bitmap.
     */
    fun base64ToBitmap(base64Data: String): Bitmap {
        val bytes: ByteArray = Base64.decode(base64Data, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

}

/*
 * Manages the current user's employee face photos. It fetches them from the server, shows them in
 * a list, opens FaceLoginActivity to enrol a new face, and deletes entries after the user
 * confirms. Every request posts JSON built from user.lvbm and user.phone, and a status of "0000"
 * means success. A successful fetch rebuilds elist, which the adapter reads, and the shared
 * cyryzps list together. Deleting goes from the dialog to deleteCall and then to a fresh
 * getEmployees, so the screen ends up matching the server.
 */
package com.meltavan.zhly.main

import android.content.Intent
import android.os.Bundle
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.zhly.ADD_PHOTO
import com.meltavan.zhly.ALL_PHOTO
import com.meltavan.zhly.DELTETE_PHOTO
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.camera2.cyryzps
import com.meltavan.zhly.camera2.faceCall
import com.meltavan.zhly.camera2.updatetime
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import kotlinx.android.synthetic.main.activity_employees.*

class EmployeesActivity : AppCompatActivity() {

    // The adapter holds this same list, so each change here needs notifyDataSetChanged before it
    // shows on screen.
    val elist = ArrayList<Employees>()
    // This is given to the adapter, and calling it with a row index opens the delete confirmation
    // for that row.
    val delectCall: (Int) -> Unit = {
        showDeleteDialog(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employees)
        e_s_bar.findViewById<ImageView>(R.id.bar_left_back)
            .setOnClickListener {
                finish()
            }
        e_s_bar.findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.to_employees)
        e_s_list.adapter = EmployeesAdapter(this, elist, delectCall)
        // The shared faceCall is set to reload this list before the enrolment screen opens, so
        // whatever later invokes it refreshes this screen.
        e_s_add.setOnNotFastClick {
            faceCall = {
                getEmployees()
            }
            val intent = Intent(this, FaceLoginActivity::class.java)
            intent.putExtra(FaceLoginActivity.FACEFLAG, FaceLoginActivity.ADD)
            startActivity(intent)
        }
        // This is the first load, and the list stays empty until the server answers.
        getEmployees()
    }

//    本地员工头像库维护
    fun getEmployees() {
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("phone", user.phone)
            .addData("updatetime", "")
        Http.postjson {
            url = ALL_PHOTO
            jsonParam = param.toParamString()
            success {
                // Both lists are cleared before they are refilled, so they stay parallel: entry n
                // of elist and entry n of cyryzps come from the same piclist item.
                if (it["status"] as String == "0000") {
                    elist.clear()
                    cyryzps.clear()
                    val list = it["piclist"] as ArrayList<Map<String, String>>
                    list.forEach {
                        elist.add(Employees(it["id"].toString(), it["zpxx"].toString()))
                        cyryzps.add(it["zpxx"].toString())
                    }
                    (e_s_list.adapter as BaseAdapter).notifyDataSetChanged()
                    // The server's updatetime is kept in the shared updatetime value.
                    updatetime = it["updatetime"] as String
                } else {
                    (it["message"] as String).toast(this@EmployeesActivity)
                }
                // This runs after both outcomes. On a failed status cyryzps is untouched, so the
                // flag shows the earlier contents. For example, three returned photos save
                // HAS_FACE as true, and an empty piclist saves it as false.
                if (cyryzps.size == 0) false.saveSPBoolean(this@EmployeesActivity, HAS_FACE)
                else true.saveSPBoolean(this@EmployeesActivity, HAS_FACE)
            }
            fail { "网络错误".toast(this@EmployeesActivity) }
        }
    }

//    本地员工头像录入
    fun addEmployees() {
        val map = LinkedHashMap<String, String>()
        map["zpxx"] = ""
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("piclist", ArrayList<Map<String, String>>().apply { add(map) })
            .addData("phone", user.phone)
        Http.postjson {
            url = ADD_PHOTO
            jsonParam = param.toParamString()
            success {
                if (it["status"] as String == "0000") {
                    // On success this reloads from the server instead of adding locally, so elist
                    // and cyryzps are rebuilt from the server's list.
                    getEmployees()
                }
                (it["message"] as String).toast(this@EmployeesActivity)
            }
            fail { "网络错误，删除失败".toast(this@EmployeesActivity) }
        }
    }

    private fun showDeleteDialog(i: Int) {
        // The dialog reference is null until show returns. The button listeners read it only when
        // clicked, and by then it has been set.
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_logout, null, false)
        val title = view.findViewById<TextView>(R.id.dialog_title)
        title.text = getString(R.string.delete_confirm)
        view.findViewById<TextView>(R.id.logout_log_cancel).setOnClickListener {
            dialog?.dismiss()
        }
        view.findViewById<TextView>(R.id.logout_log_enter).setOnClickListener {
            // The size check skips the request when the list is empty.
            if (elist.size > 0) deleteCall(i)
            dialog?.dismiss()
        }
        builder.setView(view)
        dialog = builder.show()
        // Back presses and touches outside do not close the dialog, so only its two buttons end
        // it.
        dialog?.setCancelable(false)
    }

//    本地员工头像删除
    fun deleteCall(index: Int) {
        val map = LinkedHashMap<String, String>()
        // The id is read now, before the request, so the success handler removes rows by id even
        // if the list has changed in the meantime.
        map["id"] = elist[index].id
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("piclist", ArrayList<Map<String, String>>().apply { add(map) })
            .addData("phone", user.phone)
        Http.postjson {
            this.url = DELTETE_PHOTO
            jsonParam = param.toParamString()
            success {
                if (it["status"] as String == "0000") {
                    if (elist.size > 0) {
                        // This removes every entry with that id. For example, deleting index 1
                        // with id "17" drops all rows with id "17" at once, before the refetch
                        // replaces the list.
                        elist.removeAll { e -> e.id == map["id"] }
                    }
                    (e_s_list.adapter as BaseAdapter).notifyDataSetChanged()
                    getEmployees()
                }
                (it["message"] as String).toast(this@EmployeesActivity)
            }
            fail { "网络错误，删除失败".toast(this@EmployeesActivity) }
        }
    }

    // One row of the list: id names the photo in delete requests, and head holds the zpxx value
    // from the server.
    data class Employees(
        val id: String,
        val head: String
    )
}

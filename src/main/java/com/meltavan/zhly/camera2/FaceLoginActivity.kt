/*
 * Captures front-camera frames and either matches the user against the shared cyryzps photo list
 * or registers a new face photo, depending on the FACEFLAG extra. onCreate mounts
 * CameraKitFragment and starts SDK activation, and Init registers the capture callback two seconds
 * later. The isStart and isUpdata flags let one frame at a time through to checkFaceList or
 * addEmployees, and each failing path clears isUpdata so the next frame is taken. Both paths end
 * by passing a CheckInfo to faceCall and finishing.
 */
package com.meltavan.zhly.camera2

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.bitmap.setBitmapSize
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.tool.http.Http
import com.meltavan.tool.loge
import com.meltavan.tool.toast
import com.meltavan.zhly.ADD_PHOTO
import com.meltavan.zhly.APP_ID
import com.meltavan.zhly.GET_MERCHANT_EMPLOYEE
import com.meltavan.zhly.R
import com.meltavan.zhly.SDK_KEY
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.FaceCompareUtil
import com.meltavan.zhly.utils.MediaPlayerUtil
import com.meltavan.zhly.utils.NumberUtil
import com.arcsoft.face.FaceEngine
import com.otaliastudios.cameraview.controls.Facing

class FaceLoginActivity:AppCompatActivity() {
    //ONEBYANY:1比N  ADD:添加照片
    companion object {
        /**
         * Intent extra key whose value, ONEBYANY or ADD, is read into flag in onCreate.
         */
        val FACEFLAG="FACEFLAG"
        val ONEBYANY="ONEBYANY"
        val ADD="ADD"
    }
    private var mCameraFragment: CameraFragment?=null
    /**
     * Created once in onCreate and delivers captured bitmaps through setCaptureCallBack.
     */
    private var mCameraKit:CameraKitFragment?=null
    /**
     * False until Init runs and while the retry dialog is shown, so captured frames are ignored
     * then.
     */
    var isStart=false
    /**
     * Busy flag set when a frame is taken and cleared only when that frame fails, so frames that
     * arrive during matching or upload are dropped.
     */
    var isUpdata=false
    var verifyCountTotal=0          //尝试验证次数
    var verifyCountTrue=0           //60到80分之间的比对次数
    var verifyFrameTrue=-1          //上次计入60到80分的那次采集
    var xczpCurrent =""             //符合要求中最好一张照片
    var resultCurrent =""
    /**
     * Index in cyryzps of the photo that produced resultCurrent.
     */
    var positionCurrent=-1
    var hasPerson=false
    val handler= Handler()
    var flag=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_face_login)
        if (mCameraKit==null){
        mCameraKit= CameraKitFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.ll_face_verify,mCameraKit!!)
                .commit()
        }
        // Any value other than ONEBYANY sets up the registration layout, but frames are processed
        // only for ONEBYANY or ADD.
        flag=intent.getStringExtra(FACEFLAG)
        if(flag.equals(ONEBYANY)){
            MediaPlayerUtil.playAudio(this,"face_checking.mp3")
        }else {
            initADD()
        }
        mCameraKit?.setDefFacing(Facing.FRONT)
        // Frame processing starts only after this 2000 ms delay.
        Handler().postDelayed(Runnable {
            Init()},2000)
        //激活SDK引擎
        Thread {
            // Activation runs on its own thread so the online call stays off the UI thread, and
            // Init does not wait for it.
            FaceEngine.activeOnline(this, APP_ID, SDK_KEY)
        }.start()
    }

     fun Init() {
        mCameraKit?.setCaptureCallBack{
            // Each accepted frame raises verifyCountTotal, so the third accepted frame makes it 3.
            if (isStart&&!isUpdata){
                verifyCountTotal++
                isUpdata = true
                val xczpBitmap = setBitmapSize(it,512)
                    if(flag== ONEBYANY){
                        checkFaceList(xczpBitmap)
                    }else if(flag== ADD){
                        addEmployees(xczpBitmap)
                    }
                //识别照片方法
            }
        }
        isStart = true
        // The text button and the back icon both mark password login as needed, open LoginActivity
        // and close without calling faceCall.
        findViewById<TextView>(R.id.btn_to_login).setOnClickListener {
            setNeedPasswordLogin(true)
            startActivity(Intent(this,LoginActivity::class.java))
            finish()
        }
        findViewById<ImageView>(R.id.back_to_login).setOnClickListener {
            setNeedPasswordLogin(true)
            startActivity(Intent(this,LoginActivity::class.java))
            finish()
        }
        findViewById<ImageView>(R.id.btn_switch_camera).setOnClickListener {
            mCameraKit?.setFacing()
        }
    }

    /**
     * Stops frame processing and offers two choices: cancel finishes with no result, and retry
     * resumes capture and resets the attempt count so three more frames are tried.
     */
    fun showReCheckLog() {
        isStart = false
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_face_fail,null,false)
        val btn_cancel = view.findViewById<TextView>(R.id.face_fail_cancel)
        var alertDialog: AlertDialog?=null
        btn_cancel.setOnNotFastClick {
            alertDialog?.dismiss()
            finish()
        }
        val btn_enter = view.findViewById<TextView>(R.id.face_fail_enter)
        btn_enter.setOnNotFastClick {
            alertDialog?.dismiss()
            isStart = true
            verifyCountTotal = 0
        }
        builder.setView(view)
        alertDialog = builder.show()
        alertDialog.setCancelable(false)
    }

    private fun initADD() {
        val tv_face = findViewById<TextView>(R.id.start_check_face)
        tv_face.visibility = View.GONE
        val textView: TextView = findViewById(R.id.start_check_face)
        textView.text = "确认添加"
        val btn_back = findViewById<TextView>(R.id.btn_to_login)
        btn_back.visibility = View.GONE
    }

    fun checkFaceList(xczpBitmap: Bitmap?) {
        val xczpBase64 = BitmapUtil.bitmapToBase64(xczpBitmap)
        //人脸识别
        for (index in cyryzps.indices) {
            if (cyryzps[index].isNotEmpty() && "" != cyryzps[index]) {
                val bitmap = BitmapUtil.base64ToBitmap(cyryzps[index])
                val faceResult = FaceCompareUtil.getInstance(this).compareFace(bitmap, xczpBitmap)
                if (faceResult.isNotEmpty()) {
                    // Scales the similarity by 100, so 0.83 becomes 83 before it is compared with
                    // the 80 and 60 thresholds.
                    val newFaceResult = NumberUtil.commonMul(faceResult,"100")
                    loge("------->>校验分数:" + newFaceResult)
                    // The first stored photo that passes ends the search, because checkFaceResult
                    // has already reported the result and finished.
                    if(checkFaceResult(newFaceResult,xczpBase64,index)){
                        hasPerson=true
                        handler.removeCallbacks(Runnable {  })
                        break
                    }
                }
            }
        }
        // With no pass, isUpdata is cleared so the next frame is matched, and the retry dialog is
        // shown first only on the third attempt.
        if (!hasPerson) {
                if (verifyCountTotal == 3) {
                    //做一些失败处理
                    showReCheckLog()
                    isUpdata=false
                } else {
                    isUpdata=false
                }
        }
    }

     /**
      * Scores of 80 or more pass at once with this frame. Scores from 60 up to below 80 are weak
      * matches, and three captures with weak matches pass using the best frame seen.
      */
     private fun checkFaceResult(faceResult: String,xczp:String,num:Int):Boolean{
         // A compareNumber result other than -1 means the score is not below 80.
         if (NumberUtil.compareNumber(faceResult, "80") != -1) {
             MediaPlayerUtil.playAudio(this,"face_check_suc.mp3")
             val info= CheckInfo(xczp,faceResult,"通过",num)
             faceCall.invoke(info)
             finish()
             return true
         }
         if (NumberUtil.compareNumber(faceResult, "80") == -1
             && NumberUtil.compareNumber(faceResult, "60") != -1) {
             // For example, a frame scoring 70 on photo 1 and 65 on photo 4 raises verifyCountTrue
             // only once, because verifyFrameTrue already equals verifyCountTotal when photo 4 is
             // checked.
             if (verifyFrameTrue != verifyCountTotal) verifyCountTrue++ //每次采集只算一次
             verifyFrameTrue = verifyCountTotal
             //记录分数最高的照片
             when(NumberUtil.compareNumber(faceResult, resultCurrent )){
                 0->{}
                 1->{
                     xczpCurrent =xczp
                     resultCurrent =faceResult
                     positionCurrent =num
                 }
                 -1->{}
             }
             if (verifyCountTrue==3){
                 MediaPlayerUtil.playAudio(this,"face_check_suc.mp3")
                 val info= CheckInfo(xczpCurrent, resultCurrent,"通过",positionCurrent)
                 faceCall.invoke(info)
                 finish()
                 return true
             }
         }
         return false
     }


    //添加员工 添加照片
    fun addEmployees(xczpBitmap: Bitmap) {
        // A null feature means no usable face was found, so the frame is dropped and capture
        // continues.
        val faceFeature = FaceCompareUtil.getInstance(this).getFaceFeature(xczpBitmap)
        if (faceFeature==null){
            //做一些失败处理
            isUpdata=false
            return
        }
        val dialog = onLoad(this)
        val xczpBase64 = BitmapUtil.bitmapToBase64(xczpBitmap)
        val param = LinkedHashMap<String, String>()
        param["zpxx"] = xczpBase64

        val hotelParam = addData(buildParam(),"lvbm", user.lvbm)
        val list = ArrayList<Map<String, String>>()
        list.add(param)
        // The body holds lvbm, a one-element piclist whose zpxx is the Base64 photo, and phone.
        val pa = addData(addData(hotelParam,"piclist", list),"phone", user.phone)
        Http.postjson {
            url = ADD_PHOTO
            jsonParam=toParamString(pa)
            success {
                // Status 0000 adds the photo locally, saves HAS_FACE as true and reloads the list.
                // Any other status lets the next frame retry the upload.
                if ( (it["status"] as String).equals("0000")) {
                    cyryzps.add(xczpBase64)
                    saveSPBoolean(true, this@FaceLoginActivity, HAS_FACE)
                    getEmployees()
                } else {
                    isUpdata=false
                }
                dialog?.dismiss()
            }
            fail {
                toast("网络错误，添加失败", this@FaceLoginActivity)
                isUpdata=false
                dialog?.dismiss()
            }
        }
    }

    //获取照片（用于刷新人脸库缓存）
     fun getEmployees() {
        val subLog = onLoad(this)
        // updatetime from the previous reload is sent with lvbm and phone.
        val param = addData(addData(addData(buildParam(),"lvbm", user.lvbm),"phone", user.phone),"updatetime", updatetime)
        Http.postjson {
            url = GET_MERCHANT_EMPLOYEE
            jsonParam = toParamString(param)
            success{
                if ((it["status"] as String).equals("0000")) {
                    // On 0000 the list is replaced by the returned zpxx values, not merged with
                    // them, and updatetime advances.
                    cyryzps.clear()
                    for(value in it["piclist"] as ArrayList<Map<String,Any>>){
                        cyryzps.add(value["zpxx"].toString())
                    }
                    updatetime = it["updatetime"] as String
                }
                subLog?.dismiss()
                // Whatever the status, and also when the request fails, registration is reported
                // as passed with an empty photo and score and position -1.
                val info= CheckInfo("","","通过",-1)
                faceCall.invoke(info)
                finish()
            }
            fail {
                subLog?.dismiss()
                faceCall.invoke(CheckInfo("","","通过",-1))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // In matching mode back acts like the password-login button, and in registration mode it
        // closes the screen normally.
        if(flag.equals(ONEBYANY)){
            findViewById<TextView>(R.id.btn_to_login).performClick()
        }else{
            super.onBackPressed()
        }
    }
}

/*
 * Runs face verification on camera frames from a CameraKitFragment, either against one stored
 * photo through a remote comparison request or against every synced photo locally through
 * FaceCompareUtil, chosen by the FACEFLAG intent extra. The capture callback registered in Init
 * hands one frame at a time to the chosen check, using isStart and isUpdata as a gate so no new
 * frame is taken while a comparison is pending. Both paths multiply the similarity by 100 and pass
 * it to checkFaceResult, which accepts a score of 80 or more at once, or the best capture after
 * three frames scoring between 60 and 80. On acceptance the CheckInfo goes to faceCall and the
 * activity finishes; in the one-to-many path, ten frames without acceptance bring up a retry
 * dialog.
 */
package com.meltavan.zhly.camera2

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.bitmap.setBitmapSize
import com.meltavan.tool.http.Http
import com.meltavan.tool.loge
import com.meltavan.zhly.CHECK_PEOPLE
import com.meltavan.zhly.R
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.FaceCompareUtil
import com.meltavan.zhly.utils.MediaPlayerUtil
import com.meltavan.zhly.utils.NumberUtil
import com.otaliastudios.cameraview.controls.Facing
import kotlinx.android.synthetic.main.act_face_verify.*

/**
 * 人脸识别和比对页面
 */
class FaceVerifyActivity : AppCompatActivity() {

    // FACEFLAG is the intent extra key read in onCreate; ONEBYONE and ONEBYANY are its values that
    // pick the comparison mode in Init.
    companion object {
        val FACEFLAG = "FACEFLAG"
        val ONEBYONE = "ONEBYONE"
        val ONEBYANY = "ONEBYANY"
    }

    // isStart allows frames to be processed at all; isUpdata stays true from the moment a frame is
    // taken until its comparison resets it, so frames arriving meanwhile are dropped.
    var isStart = false
    var isUpdata = false
    private var mCameraKit: CameraKitFragment? = null
    var verifyCountTotal: Int = 0
    var verifyCountTrue: Int = 0
    // verifyFrameTrue holds the frame number that last counted a 60 to 80 score, and starting it
    // at -1 lets the first frame count; the three Current fields keep the best such score, its
    // capture and its photo index.
    var verifyFrameTrue: Int = -1
    var xczpCurrent: String = ""
    var resultCurrent: String = ""
    var positionCurrent = -1
    val handler = Handler()

    var flag = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_face_verify)

        back_to_login.setOnClickListener {
            finish()
        }

        if (mCameraKit == null) {
            mCameraKit = CameraKitFragment()
            supportFragmentManager.beginTransaction().replace(R.id.ll_face_verify, mCameraKit!!).commit()
        }

        flag = intent.getStringExtra(FACEFLAG)

        mCameraKit?.setDefFacing(Facing.BACK)
        btn_switch_camera.setOnClickListener {
            mCameraKit?.setFacing()
        }

        // The capture callback is only registered one second after creation, so earlier frames are
        // never compared.
        Handler().postDelayed({
            Init()
        }, 1000)

    }

    fun initCamera(){
    }

    fun Init(){
        MediaPlayerUtil.playAudio(this,"face_checking.mp3")
        start_check_face.text = getString(R.string.face_verifing)

        mCameraKit?.setCaptureCallBack {
            loge("回调", "aaaaaa")
            if (!isUpdata and isStart) {
                // The frame is numbered before it is checked, and both checkFaceResult and the
                // ten-frame limit rely on that number.
                verifyCountTotal++
                isUpdata = true
                var xczpBitmap = it.setBitmapSize(512)
                //根据标志选择一对一或一对多比对
                if (flag == ONEBYONE){
                    CheckFace(xczpBitmap)
                }else if (flag == ONEBYANY){
                    checkFaceList(xczpBitmap)
                }
            }
        }
        isStart = true
    }

    fun showReCheckLog(){
        isStart = false
        // log is declared before it is assigned so the button handlers inside the builder can
        // dismiss the dialog that show() returns.
        var log: AlertDialog? = null
        log = AlertDialog.Builder(this).apply {
            val view = layoutInflater.inflate(R.layout.dialog_face_fail, null, false)
            view.findViewById<TextView>(R.id.face_fail_cancel).apply {
                setOnNotFastClick {
                    log?.dismiss()
                    finish()
                }
            }
            view.findViewById<TextView>(R.id.face_fail_enter).apply {
                setOnNotFastClick {
                    log?.dismiss()
                    // Retrying reopens the gate and restarts the frame count, which allows another
                    // ten frames.
                    isStart = true
                    isUpdata = false
                    verifyCountTotal = 0
                }
            }
            setView(view)
        }.show()
    }

    //采集到图片之后对比人员照片
    fun checkFaceList(xczpBitmap: Bitmap?){
        val xczpText = BitmapUtil.bitmapToBase64(xczpBitmap)
        //获取同步的人员照片集合
        val zjzp = zjzps
        for ((index, itemZjzp) in zjzp.withIndex()){
            // Empty photo entries and empty comparison results are skipped, so only real scores
            // reach checkFaceResult.
            if (itemZjzp.isEmpty()){
                continue
            }
            val zjzpBitmap = BitmapUtil.base64ToBitmap(zjzp[index])
            val faceResult = FaceCompareUtil.getInstance(this).compareFace(zjzpBitmap, xczpBitmap)
            if (faceResult.isEmpty()){
                continue
            }
            val xczResultEnd = NumberUtil.commonMul(faceResult, "100")
            // The photo index is passed through so the CheckInfo identifies which stored photo
            // matched.
            val checkInfo = checkFaceResult(xczResultEnd, xczpText, index)
            if (checkInfo != null){
                MediaPlayerUtil.playAudio(this,"face_check_suc.mp3")
                faceCall.invoke(checkInfo)
                finish()
                break
            }
        }

        // Ten frames without acceptance stop capture and offer a retry; otherwise the gate reopens
        // for the next frame.
        if (verifyCountTotal == 10) {
            MediaPlayerUtil.playAudio(this,"face_check_fail.mp3")
            showReCheckLog()
        } else {
            isUpdata = false
        }
    }

    fun CheckFace(face: Bitmap?) {
        val xczp = BitmapUtil.bitmapToBase64(face)
        val zjzp = zjzp
        val key = "YOUR_API_KEY"
        Http.post {
            this.url = CHECK_PEOPLE
            minus("key", key)
            minus("face1", "data:image/jpg;base64,${xczp}")
            minus("face2", "data:image/jpg;base64,${zjzp}")

            success {
                start_check_face.text = getString(R.string.start_face_verify)
                // Only an error field equal to "0" is read as a result, and it is checked with
                // index -1 because there is a single stored photo; any other value just reopens
                // the gate.
                if (it["error"] == "0") {
                    val faceResult = it["result"] as String
                    val xczResultEnd = NumberUtil.commonMul(faceResult, "100")
                    val checkInfo = checkFaceResult(xczResultEnd, xczp,-1)
                    if (checkInfo == null) {
                        checkFail("人脸验证不通过")
                    } else {
                        MediaPlayerUtil.playAudio(this@FaceVerifyActivity,"face_check_suc.mp3")
                        faceCall.invoke(checkInfo)
                        finish()
                    }
                } else {
                    isUpdata = false
                }
            }

            fail {
                checkFail("网络错误")
            }
        }
    }

    fun checkFail(msg: String){
        isUpdata = false
    }

    internal fun checkFaceResult(faceResult: String, xczp: String,num:Int): CheckInfo?{
        // A compareNumber result other than -1 is used as "at least", so a score of 85 passes here
        // at once.
        if (NumberUtil.compareNumber(faceResult, "80") != -1) {
            return CheckInfo(xczp, faceResult, "通过",num)
        } else if (NumberUtil.compareNumber(faceResult, "80") == -1 && NumberUtil.compareNumber(faceResult, "60") != -1) {
            //大于60小于80就算3次（每次采集只算一次）
            if (verifyFrameTrue != verifyCountTotal) verifyCountTrue++
            verifyFrameTrue = verifyCountTotal
            // Example: scores of 65, 72 and 70 on three frames raise verifyCountTrue to 3 on the
            // third frame, and the 72 capture is returned because only a higher score replaces the
            // stored one. Several photos scored in the same frame still count as one near-match.
            if (NumberUtil.compareNumber(faceResult,resultCurrent) == 1){
                xczpCurrent = xczp
                resultCurrent = faceResult
                positionCurrent = num
            }
            if (verifyCountTrue == 3) {
                return CheckInfo(xczpCurrent, resultCurrent, "通过",positionCurrent)
            }else{
                return null
            }
        }else{
            return null
        }
    }

}

/*
 * Hosts a CameraView that, in capture mode, takes a preview snapshot on a repeating Timer and
 * hands each decoded JPEG bitmap to captureCallBack on the UI thread. onViewCreated configures the
 * camera and starts the timer. onResume reopens the camera and restarts the timer if onPause
 * stopped it. hasTask tracks whether a timer is live, so the two start points do not stack a
 * second one. rotaingImageView is a standalone helper for turning a captured bitmap.
 */
package com.meltavan.zhly.camera2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.meltavan.zhly.R
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.PictureFormat

import java.util.Timer
import java.util.TimerTask

class CameraKitFragment : Fragment() {

    var module = CAPTURE
    /**
     * Timer period in milliseconds: the first snapshot fires 1000 ms after scheduling, then one
     * fires every 2000 ms. It must be set before newTask runs to take effect.
     */
    var captureTime = (2 * 1000L)    //采集间隔,次区间

    var task: Timer? = null
    var hasTask = false

    companion object {
        var CAPTURE = "CAPTURE"  //采集模式
            private set
    }

    /**
     * Runs on the UI thread once per non-empty picture, so it may do view work directly. It
     * defaults to a no-op.
     */
    var captureCallBack: (bitmap: Bitmap) -> Unit = {}

    /**
     * Applied at the end of onViewCreated, so setDefFacing only affects the camera if it is called
     * before the view is created.
     */
    var defFac = Facing.BACK

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_camera_kit, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (module == CAPTURE) {
            newTask()
        }

        requireView().findViewById<CameraView>(R.id.camera_view).setLifecycleOwner(viewLifecycleOwner)
        requireView().findViewById<CameraView>(R.id.camera_view).mode = Mode.PICTURE
        // This is overridden a few lines later by defFac, so the camera starts facing defFac, not
        // FRONT.
        setFacing(Facing.FRONT)
        requireView().findViewById<CameraView>(R.id.camera_view).addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                if (result.data.isNotEmpty()) {
                    //--1.获取图片的二进制流将其转化成bitmap对象
                    val originalBitmap = BitmapFactory.decodeByteArray(result.data, 0, result.data.size)
                    // If the fragment has detached, activity is null and the bitmap is dropped
                    // without reaching the callback.
                    activity?.runOnUiThread {
                        captureCallBack.invoke(originalBitmap)
                    }
                }
            }

            override fun onVideoTaken(result: VideoResult) {
            }
        })
        requireView().findViewById<CameraView>(R.id.camera_view).facing = defFac
        requireView().findViewById<CameraView>(R.id.camera_view).pictureFormat = PictureFormat.JPEG
        requireView().findViewById<CameraView>(R.id.camera_view).audio = Audio.OFF
    }

    fun newTask() {
        // A fresh Timer is created each time because onPause cancels the previous one, and a
        // cancelled Timer cannot schedule new tasks.
        task = Timer()
        task?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's background thread, so the snapshot call is posted
                // to the UI thread.
                activity?.runOnUiThread {
                    captureImage()
                }
            }
        }, 1000, captureTime)
        hasTask = true
    }

    fun captureImage() {
        requireView().findViewById<CameraView>(R.id.camera_view).takePictureSnapshot()
    }

    fun openAudio() {
        requireView().findViewById<CameraView>(R.id.camera_view).audio = Audio.OFF
    }

    fun setFacing() {
        if (requireView().findViewById<CameraView>(R.id.camera_view).facing == Facing.BACK) {
            requireView().findViewById<CameraView>(R.id.camera_view).facing = Facing.FRONT
        } else {
            requireView().findViewById<CameraView>(R.id.camera_view).facing = Facing.BACK
        }
    }

    fun setFacing(facing: Facing) {
        requireView().findViewById<CameraView>(R.id.camera_view).facing = facing
    }

    fun setDefFacing(defFac: Facing) {
        this.defFac = defFac
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<CameraView>(R.id.camera_view).open()
        if (!hasTask)
            newTask()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<CameraView>(R.id.camera_view).close()
        task?.cancel()
        // Clearing the flag lets the next onResume start a new timer.
        hasTask = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // the fragment's view is usually already gone here
        view?.findViewById<CameraView>(R.id.camera_view)?.destroy()
        task?.cancel()
    }

    /**
     * 旋转图片
     * @param angle
     */
    fun rotaingImageView(angle: Int, bitmap: Bitmap): Bitmap {
        //旋转图片 动作
        var returnBm: Bitmap? = null
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // 创建新的图片
        try {
            // A rotation of 90 on a 640×480 bitmap yields a new 480×640 bitmap. If memory runs
            // out, returnBm stays null and the original is returned unrotated.
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: OutOfMemoryError) {
        }
        if (returnBm == null) {
            returnBm = bitmap
        }
        // The source is recycled only when a distinct bitmap is returned, so the caller never
        // receives a recycled bitmap.
        if (bitmap != returnBm) {
            bitmap.recycle()
        }
        return returnBm
    }
}

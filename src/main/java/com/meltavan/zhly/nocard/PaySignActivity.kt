/*
 * Collects a handwritten signature one character at a time for each character of signText, then a
 * whole-name signature, on the same LinePathView. proIndex selects the slot: values below
 * signText.length store into bitmaps and whiteBitmaps, and signText.length means name mode, where
 * the view is twice as wide. The buttons move proIndex and save or reload the canvas. Finish joins
 * the per-character white images and returns the resized name image to the caller.
 */
package com.meltavan.zhly.nocard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.independentmodule.handwrite.LinePathView
import com.meltavan.tool.toast
import com.meltavan.tool.bitmap.assembleBitmap
import com.meltavan.tool.bitmap.setBitmapSize
import com.meltavan.zhly.R

import kotlinx.android.synthetic.main.activity_pay_sign.*

class PaySignActivity : AppCompatActivity(){

    // Index of the character being written; equal to signText.length while the full name is signed
    var proIndex = 0

    // These live in the companion object, so the images outlive this activity and are still there
    // when it is opened again.
    companion object {
        var assembleBitmap :Bitmap ?= null
        var signBitmap:Bitmap ?= null
        var whiteSignBitmap:Bitmap ?= null
        private var signText = "本人已阅读全部协议内容，了解产品功能及权益，自愿购买本产品。"
        /**
         * Both arrays have one slot per character of signText, indexed by proIndex.
         */
        val bitmaps = arrayOfNulls<Bitmap>(signText.length)
        val whiteBitmaps = arrayOfNulls<Bitmap>(signText.length)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_sign)
        p_s_finish.setOnClickListener {
            // In name mode the current drawing becomes the name signature. Otherwise it is stored
            // in the current character's slot. Only touched canvases are saved.
            if(proIndex == signText.length){
                if(p_s_linepath.getTouched()){
                    signBitmap = p_s_linepath.getBitMap()
                    whiteSignBitmap = p_s_linepath.getBitMapWhite()
                }
            }
            if(proIndex != signText.length){
                if(p_s_linepath.getTouched()){
                    bitmaps[proIndex] = p_s_linepath.getBitMap()
                    whiteBitmaps[proIndex] = p_s_linepath.getBitMapWhite()
                }
            }
            // isSign needs every character slot and the name image filled, and the canvas must
            // also be touched. A finish with an untouched canvas shows the toast even when
            // everything is already stored.
            if(isSign() && p_s_linepath.getTouched()){
                assembleBitmap = getSign()
                val intent = Intent()
                // The white name image is resized to 128 by setBitmapSize before it goes into the
                // result under the "HTML" key.
                intent.putExtra("HTML",whiteSignBitmap?.let { bitmap -> setBitmapSize(bitmap,128) })
                setResult(RESULT_OK,intent)
                this@PaySignActivity.finish()
            }else{
                toast("还未全部写完，请点击右向按钮",this)
            }
        }
        p_s_clear.setOnClickListener {
            p_s_linepath.clear()
        }
        p_s_previous.setOnClickListener {
            // Inside the character range, this steps back one character and reloads its saved
            // image onto the cleared canvas.
            if(signText.length> proIndex && proIndex>0){
                proIndex--
                setProgressText()
                p_s_linepath.clear()
                p_s_linepath.setBitMap(bitmaps[proIndex])
            }else if(proIndex == signText.length ){
                proIndex--
                setProgressText()
                if(p_s_linepath.getTouched()){
                    signBitmap = p_s_linepath.getBitMap()
                    whiteSignBitmap = p_s_linepath.getBitMapWhite()
                }
                p_s_linepath.clear()
                p_s_back_text.visibility = View.VISIBLE
                p_s_linepath.setBitMap(bitmaps[proIndex])
                p_s_linepath.setViewSize(p_s_linepath.getWidth()/2,p_s_linepath.getHeight())

            }else{
                toast("已经是第一个字了",this)
            }
        }
        p_s_next.setOnClickListener {
            if(p_s_linepath.getTouched()){
                // For example, with proIndex at 3 and a touched canvas, slot 3 is filled, proIndex
                // becomes 4, and any earlier image in slot 4 is reloaded.
                if(proIndex < signText.length - 1){
                    bitmaps[proIndex] = p_s_linepath.getBitMap()
                    whiteBitmaps[proIndex] = p_s_linepath.getBitMapWhite()
                    proIndex++
                    setProgressText()
                    p_s_linepath.clear()
                    if(bitmaps[proIndex] != null){
                        p_s_linepath.setBitMap(bitmaps[proIndex])
                    }
                }else if(proIndex == signText.length - 1){
                    bitmaps[proIndex] = p_s_linepath.getBitMap()
                    whiteBitmaps[proIndex] = p_s_linepath.getBitMapWhite()
                    proIndex++

                    getNameSign()
                    if(signBitmap != null){
                        p_s_linepath.setBitMap(signBitmap)
                    }
                    p_s_linepath.setViewSize(p_s_linepath.getWidth()*2,p_s_linepath.getHeight())
                }else{
                    toast("已经是最后一个字了",this)
                }
            }else{
                toast("您还没有签名",this)
            }
        }
        // After layout, an image already in slot 0 is redrawn while the user is still on the first
        // character.
        p_s_linepath.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if(bitmaps[0] != null && proIndex == 0){
                    p_s_linepath.clear()
                    p_s_linepath.setBitMap(bitmaps[0])
                }
            }
        })
        setProgressText()
    }

    fun setProgressText(){
        val spannableString = SpannableString(signText)
        // The first span colors the characters up to and including the current one, and the second
        // colors the rest. With proIndex 2, characters 0 to 2 get the first color.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#8a8181")),0,proIndex+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#dddcdc")),proIndex+1,spannableString.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        p_s_progress.text = spannableString
        p_s_back_text.text = signText.substring(proIndex,proIndex+1)
    }

    // Both images are scaled by setBitmapSize before storage. The old images at proIndex, or the
    // old name images in name mode, are recycled before being replaced.
    fun setCacheBitmaps(newbitmap: Bitmap, newWhiteBitmap:Bitmap){
        val bitmap = setBitmapSize(newbitmap,128)
        val whiteBitmap = setBitmapSize(newWhiteBitmap,128)
        if(proIndex< bitmaps.size){
            bitmaps[proIndex]?.recycle()
            whiteBitmaps[proIndex]?.recycle()
            bitmaps[proIndex] = bitmap
            whiteBitmaps[proIndex] = whiteBitmap
        }else{
            signBitmap?.recycle()
            whiteSignBitmap?.recycle()
            signBitmap = bitmap
            whiteSignBitmap = whiteBitmap
        }
    }

    private fun isSign() :Boolean{
        return !bitmaps.any { bitmap -> bitmap == null } && signBitmap != null
    }

    fun getNameSign(){
        p_s_progress.text = "请签名后点击完成"
        p_s_back_text.text = ""
        p_s_linepath.clear()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    // isSign has already made sure every slot is non-null. The white images are joined in index
    // order through assembleBitmap with argument 1, and the result is resized to 1024*6.
    private fun getSign() : Bitmap{
        var mBitmap = whiteBitmaps[0]
        for (i in 1 until whiteBitmaps.size){
            if(whiteBitmaps[i] != null) mBitmap = assembleBitmap(mBitmap!!, whiteBitmaps[i]!!,1)
        }
        if(mBitmap!= null) mBitmap = setBitmapSize(mBitmap,1024*6)
        return mBitmap!!
    }

}

@file:JvmName("AppInfo")

package com.meltavan.tool.system

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

const val CAMERA_REQUEST = 0x101
private const val PERMISSION_REQUEST = 0x102

/** openCamera 拍照保存的位置 */
var cameraUri: Uri? = null

fun getVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

fun Context.getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

/** 申请应用用到的运行时权限 */
fun Activity.signPermissions() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
    val wanted = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    if (wanted.isNotEmpty()) ActivityCompat.requestPermissions(this, wanted.toTypedArray(), PERMISSION_REQUEST)
}

/** 打开系统相机拍照，结果在 onActivityResult(CAMERA_REQUEST) 中由 cameraUri 取得 */
fun openCamera(activity: Activity) {
    val file = File(activity.filesDir, "camera_${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
    cameraUri = uri
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    activity.startActivityForResult(intent, CAMERA_REQUEST)
}

fun Uri.getCameraImg(context: Context): Bitmap? =
    context.contentResolver.openInputStream(this)?.use { BitmapFactory.decodeStream(it) }

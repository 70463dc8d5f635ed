package com.meltavan.tool.cache

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * des 以文件保存可序列化对象的缓存
 */
class ACache private constructor(private val dir: File) {

    fun put(key: String, value: Serializable) {
        ObjectOutputStream(file(key).outputStream()).use { it.writeObject(value) }
    }

    fun getAsObject(key: String): Any? {
        val f = file(key)
        if (!f.exists()) return null
        return try {
            ObjectInputStream(f.inputStream()).use { it.readObject() }
        } catch (e: Exception) {
            null
        }
    }

    private fun file(key: String) = File(dir, key.hashCode().toString())

    companion object {
        fun get(context: Context): ACache {
            val dir = File(context.cacheDir, "ACache")
            dir.mkdirs()
            return ACache(dir)
        }
    }
}

package com.meltavan.zhly

import android.content.Intent
import android.nfc.INfcTag
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.meltavan.stubs.idcard.DecodingServer
import java.lang.reflect.Proxy

/** ID cards as the phone's NFC delivers them, and the decoding server that reads them. */
object TestCards {
    /** in stubs/idcards.json */
    val LI_MING = byteArrayOf(0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F, 0x70, 0x81.toByte())
    val UNKNOWN = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
    private var server: DecodingServer? = null

    fun start() {
        if (server == null) server = DecodingServer.start()
    }

    fun stop() {
        server?.stop()
        server = null
    }

    /**
     * The intent of a tapped NFC-B card with this id. The card answers a command with its id followed
     * by the command (what the decoding server stand-in expects of a genuine card).
     */
    fun tap(id: ByteArray): Intent {
        val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, args ->
            when (method.name) {
                "transceive" -> TransceiveResult(TransceiveResult.RESULT_SUCCESS, id + (args[1] as ByteArray))
                "isPresent", "isTagUpToDate" -> true
                else -> if (method.returnType == Int::class.javaPrimitiveType) 0
                else if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as INfcTag
        val extras = Bundle().apply {
            putByteArray("appdata", ByteArray(4))
            putByteArray("protinfo", ByteArray(3))
        }
        val tag = Tag(id, intArrayOf(TagTechnology.NFC_B), arrayOf(extras), 1, 0L, service)
        return Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
    }
}

/*
 * Reads Chinese ID cards through the phone's NFC or, when the device has no NFC adapter, through
 * an external OTG reader, and turns each card into an IdCardBean handed to a caller-supplied
 * callback. All state lives in file-level variables shared by the Activity extension functions.
 * initNFC must therefore run before onResumeNFC, onNewIntentNFC and onDestroyNFC, which use the
 * adapter, pending intent and readers it sets. The hosting Activity forwards its resume, pause,
 * new-intent and destroy events to the matching functions.
 */
package com.meltavan.zhly.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import com.meltavan.tool.bitmap.setBitmapSize
import com.meltavan.tool.toast
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.MediaPlayerUtil
import com.vallerex.common.listener.ReadCardListener
import com.vallerex.netty.entry.IdCard
import com.vallerex.netty.entry.Info
import com.vallerex.netty.longClient.ReadCardApiNfc
import com.vallerex.otgNfc.ReadCardApiOtg

private var nfcAdapter: NfcAdapter? = null
private var mPendingIntent: PendingIntent? = null

private var readCardApiNfc: ReadCardApiNfc?=null

private var readCardApiOtg: ReadCardApiOtg?=null

/**
 * Keyed by full ethnic name, with the two-digit code as value, for example "汉族" to "01", and
 * filled lazily from validData.
 */
val validUseData = mutableMapOf<String, String>()
val ssxUseData = mutableMapOf<String?, String>()
private var validData =
    "01,汉族;02,蒙古族;03,回族;04,藏族;05,维吾尔族;06,苗族;07,彝族;08,壮族;09,布依族;10,朝鲜族;11,满族;12,侗族;13,瑶族;14,白族;15,土家族;16,哈尼族;17,哈萨克族;18,傣族;19,黎族;20,傈僳族;21,佤族;22,畲族;23,高山族;24,拉祜族;25,水族;26,东乡族;27,纳西族;28,景颇族;29,柯尔克孜族;30,土族;31,达斡尔族;32,仫佬族;33,羌族;34,布朗族;35,撒拉族;36,毛南族;37,仡佬族;38,锡伯族;39,阿昌族;40,普米族;41,塔吉克族;42,怒族;43,乌孜别克族;44,俄罗斯族;45,鄂温克族;46,德昂族;47,保安族;48,裕固族;49,京族;50,塔塔尔族;51,独龙族;52,鄂伦春族;53,赫哲族;54,门巴族;55,珞巴族;56,基诺族;57,其它;98,外国人入籍"


fun Activity.initNFC(idCardCall: (IdCardBean) -> Unit) {

    // Parsed once per process, since later calls find the map non-empty. Each ";"-separated entry
    // is "code,name", so arrT[1] becomes the key.
    if (validUseData.isEmpty()) {
        val arr = validData.split(";")
        arr.forEach {
            val arrT = it.split(",")
            validUseData[arrT[1]] = arrT[0]
        }
    }

    //全局配置
    nfcAdapter = NfcAdapter.getDefaultAdapter(this.getApplicationContext());
    // Without an adapter there is no NFC hardware, so the OTG reader becomes the read path.
    if (nfcAdapter == null) {
        toast("此设备不支持NFC,即将转入外接设备", this)

        readCardApiOtg = ReadCardApiOtg(this.getApplicationContext(), "yjm.zrgk.com.cn", 8222, "YOUR_APP_KEY",
            object :ReadCardListener{
                override fun onReadCardStateChanged(type: Int, state: Int, msg: String?) {

                }

                // The OTG path encodes the card's photo directly, without resizing.
                override fun onReadCardSuccess(type: Int, readCard: IdCard?, info: Info?) {
                    val idCard = IdCardBean()
                    initCode(idCard, readCard!!)
                    idCard.zjzp = BitmapUtil.bitmapToBase64(readCard.photo)
                    idCardCall(idCard)
                }

                override fun onReadCardFail(type: Int, errorCode: Int, msg: String?) {
                    if (msg != null) {
                        toast(msg, this@initNFC)
                    }
                }

                override fun onReadIcCardSuccess(type: Int, cardId: String?) {
                }

                override fun onReadIcCardFail(type: Int, errorCode: Int, msg: String?) {

                }
            }
        )
        readCardApiOtg?.setSaveLogFileFlag(true)
        readCardApiOtg?.setVoiceOpen(true)
    } else {
        // When NFC is present but switched off, the user is prompted to enable it.
        if (nfcAdapter?.isEnabled == false) {
            toast("请在系统设置中先启用NFC功能", this)
            MediaPlayerUtil.playAudio(this, "open_nfc.mp3")
        } else {
            MediaPlayerUtil.playAudio(this, "nfc_read_tip.mp3")
        }
    }

    //初始化参数
    readCardApiNfc = ReadCardApiNfc(this, "yjm.zrgk.com.cn", 8222, "YOUR_APP_KEY",
        object : ReadCardListener {
            // Only state 109 is handled, shown as a server-connection failure toast.
            override fun onReadCardStateChanged(type: Int, state: Int, msg: String) {
                //返回连接的状态
                if (state == 109) {
                    toast("连接服务器失败", this@initNFC)
                }
            }

            override fun onReadCardSuccess(type: Int, readCard: IdCard?, info: Info?) {
                //当成功读取信息后，回调到这里
                val idCard = IdCardBean()
                initCode(idCard, readCard!!)
                // 获取bitmap，压缩降低像素
                val bmp: Bitmap = readCardApiNfc!!.bmp
                // Here the bitmap comes from the reader object rather than the IdCard, and it is
                // scaled through setBitmapSize(512) before Base64 encoding.
                idCard.zjzp = BitmapUtil.bitmapToBase64(bmp.setBitmapSize(512))
                idCardCall(idCard)
            }

            override fun onReadCardFail(type: Int, errorCode: Int, msg: String?) {
                //读取失败，提示失败原因，返回出错信息类型：读卡器类型，错误码，错误原因
                if (msg != null) {
                    toast(msg, this@initNFC)
                }
            }

            override fun onReadIcCardSuccess(type: Int, cardId: String?) {

            }

            override fun onReadIcCardFail(type: Int, errorCode: Int, msg: String?) {

            }
        })
    // The pending intent targets this same Activity with SINGLE_TOP, so a tag found during
    // foreground dispatch arrives through onNewIntent.
    mPendingIntent = PendingIntent.getActivity(
        applicationContext, 0, Intent(
            this,
            this.javaClass
        ).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        ), 0
    )
}

/**
 * Copies the card fields into idCard, trimming text and deriving codes, and returns the same
 * instance.
 */
fun initCode(idCard: IdCardBean, readCard: IdCard): IdCardBean {
    idCard.xm = readCard.name.trim()
    idCard.zjhm = readCard.id
    idCard.address = readCard.address.trim()
    // Expects eight digits in yyyyMMdd form, so "19900115" becomes "1990-01-15". A shorter string
    // throws.
    idCard.birthday =
        readCard.birthday.substring(0, 4) + "-" + readCard.birthday.substring(
            4,
            6
        ) + "-" + readCard.birthday.substring(6, 8)

    idCard.startdate = readCard.startDate
    idCard.enddate = readCard.endDate
    idCard.sexname = readCard.sex
    idCard.fzjg = readCard.issue.trim()
    idCard.zjzpBitmap = readCard.photo
    idCard.nationname = readCard.nation + "族"
    // "族" is appended so the name matches the table keys, and an unmatched name yields a null
    // code.
    idCard.nationcode = validUseData[idCard.nationname]
    // Any sex other than "男" gets code "2".
    idCard.sexcode = if (idCard.sexname.equals("男")) {
        "1"
    } else {
        "2"
    }
    // A 9999 end date or "长期" marks the card as long-term, with code "3".
    if (readCard.endDate.equals("9999/12/31 23:59:59") || readCard.endDate.trim()
            .equals("长期")
    ) {
        idCard.validitycode = "3"
        idCard.validityname = "长期"
    } else if (!readCard.startDate.equals("0001/1/1 0:00:00")) {
        // Skipped when the start date is "0001/1/1 0:00:00". The year difference decides the
        // validity: start 2010 and end 2020 give 10, so code "1" and "10年". Differences other than
        // 5, 10 or 20 leave both validity fields unset.
        val num =
            Integer.parseInt(readCard.endDate?.substring(0, 4)!!) - Integer.parseInt(
                readCard.startDate?.substring(0, 4)!!
            )
        when (num) {
            5 -> {
                idCard.validitycode = "4"
                idCard.validityname = "5年"
            }
            10 -> {
                idCard.validitycode = "1"
                idCard.validityname = "10年"
            }
            20 -> {
                idCard.validitycode = "2"
                idCard.validityname = "20年"
            }
        }
    }
    return idCard
}

fun Activity.onResumeNFC() {
    if (nfcAdapter == null) return;
    // With null filters, every tag is routed to this Activity while it is in the foreground.
    nfcAdapter!!.enableForegroundDispatch(this, mPendingIntent, null, null);
}

fun Activity.onPauseNFC() {
    if (nfcAdapter == null) return
    // Pairs with onResumeNFC so that dispatch stops when the Activity pauses.
    nfcAdapter!!.disableForegroundDispatch(this);
}

fun Activity.onDestroyNFC() {
    // the OTG reader only exists on devices without NFC
    readCardApiOtg?.stopRead()
    if (nfcAdapter == null) return
    readCardApiNfc!!.stopRead()
}

fun Activity.onNewIntentNFC(intent: Intent?) {
    if (intent == null) return
    // Passes the tag intent to the NFC reader, whose results come back through the listener set in
    // initNFC.
    readCardApiNfc!!.readCardOpr(intent, this)
}

/**
 * Fills validUseData the same way initNFC does, for callers that need nation codes without setting
 * up a reader.
 */
fun Activity.initSSX() {
    if (validUseData.isEmpty()) {
        val arr = validData.split(";")
        arr.forEach {
            val arrT = it.split(",")
            validUseData[arrT[1]] = arrT[0]
        }
    }
}

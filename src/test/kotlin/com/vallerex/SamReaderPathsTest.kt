package com.vallerex

import com.meltavan.stubs.idcard.SamReader
import com.meltavan.stubs.usb.UsbSamReader
import com.meltavan.zhly.TestBackend.waitFor
import com.vallerex.common.listener.ReadCardListener
import com.vallerex.netty.entry.IdCard
import com.vallerex.netty.entry.Info
import com.vallerex.serialport.ReadIcCardApiSerialPort
import com.vallerex.serialport.ReadIdCardApiSerialPort
import com.quanetia.android.biometric.core.device.TransportType
import com.quanetia.android.biometric.module.idcard.IDCardReader
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo
import android.content.pm.PackageManager
import com.vallerex.common.Constants_info
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The reader code's SAM paths, from their public starts, on the SAM reader stand-ins (serial port ttySAM, USB). */
@RunWith(RobolectricTestRunner::class)
class SamReaderPathsTest {
    private val liMing = "1A2B3C4D5E6F7081"

    /**
     * Builds a listener that passes only successful ID reads on to onCard and ignores every other
     * callback.
     */
    private fun cards(onCard: (IdCard?) -> Unit = {}) = object : ReadCardListener {
        override fun onReadCardStateChanged(type: Int, state: Int, msg: String?) {}
        override fun onReadCardSuccess(type: Int, idCard: IdCard?, info: Info?) = onCard(idCard)
        override fun onReadCardFail(type: Int, errorCode: Int, msg: String?) {}
        override fun onReadIcCardSuccess(type: Int, cardId: String?) {}
        override fun onReadIcCardFail(type: Int, errorCode: Int, msg: String?) {}
    }

    /** the reading threads of this class that are alive */
    private fun workers(type: String) = Thread.getAllStackTraces().keys.count { it.isAlive && it.javaClass.name == type }

    @Test
    fun theSerialIdCardReaderAnswersNoCardThenReadsTheCardLaidOnIt() {
        val worker = ReadIdCardApiSerialPort::class.java.name + "\$ReadCardThread"
        val before = workers(worker)
        // Putting null leaves no card, so the reader first reports a failure.
        SamReader.get().put(null)
        var card: IdCard? = null
        var fails = 0
        val reader = ReadIdCardApiSerialPort(RuntimeEnvironment.getApplication(), object : ReadCardListener {
            override fun onReadCardStateChanged(type: Int, state: Int, msg: String?) {}
            override fun onReadCardSuccess(type: Int, idCard: IdCard?, info: Info?) { card = idCard }
            override fun onReadCardFail(type: Int, errorCode: Int, msg: String?) { fails++ }
            override fun onReadIcCardSuccess(type: Int, cardId: String?) {}
            override fun onReadIcCardFail(type: Int, errorCode: Int, msg: String?) {}
        }, "ttySAM")
        waitFor("no card") { fails > 0 }
        SamReader.get().put(liMing)
        waitFor("the card") { card != null }
        reader.pauseRead()
        reader.readCard() // resumed: the paused worker ends, one reads on
        waitFor("one worker") { workers(worker) == before + 1 }
        reader.stopRead()
        assertEquals("李明", card!!.name)
        assertEquals("330106199001154329", card!!.id)
    }

    @Test
    fun readCardInitPicksTheUsbSamModuleAndReadsTheCardOnIt() {
        // 1024 and 50010 are the same vendor and product ids as 0x0400 and 0xC35A in the tests
        // below.
        val sam = UsbSamReader.attach(RuntimeEnvironment.getApplication(), 1024, 50010)
        var card: IdCard? = null
        val init = ReadCardInit(RuntimeEnvironment.getApplication(), "127.0.0.1", 8222, "ttySAM", "key", cards())
        init.setReadCardListener(cards { card = it }) // the reader made at the start hands its card to this one
        sam.reader().put(liMing)
        waitFor("the card") { card != null }
        init.stopRead()
        sam.detach()
        assertEquals("李明", card!!.name)
        assertEquals("330106199001154329", card!!.id)
    }

    @Test
    fun readCardInitWithoutUsbReadersUsesThePhonesNfc() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val init = ReadCardInit(RuntimeEnvironment.getApplication(), "127.0.0.1", 8222, "ttySAM", "key", cards())
        // With the NFC feature on and no USB reader attached, ReadCardInit picks TYPE_APINFC.
        assertEquals(Constants_info.TYPE_APINFC, init.readMode)
        init.stopRead()
    }

    @Test
    fun quanetiasIdCardReaderOverSerialReadsTheCard() {
        SamReader.get().put(liMing)
        val reader = IDCardReader(RuntimeEnvironment.getApplication(), TransportType.SERIALPORT,
            mapOf<String, Any>("param.key.baudrate" to 115200, "param.key.serialname" to "/dev/ttySAM"))
        reader.open(0)
        assertReadsLiMing(reader)
        reader.close(0) // this machine has no PDA power port: open could not power it on
    }

    @Test
    fun quanetiasIdCardReaderOverUsbReadsTheCard() {
        val sam = UsbSamReader.attach(RuntimeEnvironment.getApplication(), 0x0400, 0xC35A)
        sam.reader().put(liMing)
        val reader = IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USB,
            mapOf<String, Any>("param.key.vid" to 0x0400, "param.key.pid" to 0xC35A))
        reader.open(0)
        assertEquals("5101" + "1234567" + "000" + "2345678" + "3456789", reader.getSAMID(0))
        assertReadsLiMing(reader)
        sam.detach()
    }

    @Test
    fun quanetiasIdCardReaderOpensTheSecondOfTwoUsbReadersFirst() {
        val sams = (1..2).map { UsbSamReader.attach(RuntimeEnvironment.getApplication(), 0x0400, 0xC35A) }
        sams.forEach { it.reader().put(liMing) }
        val reader = IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USB,
            mapOf<String, Any>("param.key.vid" to 0x0400, "param.key.pid" to 0xC35A))
        // open(1) opens the reader at index 1, and the read below uses the same index.
        reader.open(1)
        assertReadsLiMing(reader, 1)
        sams.forEach { it.detach() }
    }

    @Test
    fun quanetiasIdCardReaderThroughTheLibusbInterfaceFindsAndReadsTheCard() {
        val sam = UsbSamReader.attach(RuntimeEnvironment.getApplication(), 0x0400, 0xC35A)
        sam.reader().put(liMing)
        val reader = IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USB, emptyMap())
        // The parameter map is empty, and the vid and pid are passed here together with the choice
        // of the non-host interface.
        reader.setUsedHostAPI(false, 0x0400, 0xC35A)
        reader.open(0)
        // findCard and selectCard both succeed before the read.
        assertTrue(reader.findCard(0))
        assertTrue(reader.selectCard(0))
        assertReadsLiMing(reader)
        sam.detach()
    }

    /**
     * Waits until readCard at the given index fills info. The name is compared after trimming, and
     * the ID number exactly.
     */
    private fun assertReadsLiMing(reader: IDCardReader, index: Int = 0) {
        val info = IDCardInfo()
        waitFor("the card") { reader.readCard(index, 0, info) }
        assertEquals("李明", info.name.trim())
        assertEquals("330106199001154329", info.id)
    }

    @Test
    fun theSerialIcCardReaderGivesTheCardsIcId() {
        val worker = ReadIcCardApiSerialPort::class.java.name + "\$ReadIcCardThread"
        val before = workers(worker)
        SamReader.get().put(liMing)
        var id: String? = null
        val reader = ReadIcCardApiSerialPort()
        val listener = object : com.vallerex.common.listener.ReadIcCardListener {
            override fun onReadIcCardError(code: Int) {}
            override fun onReadIcCardSuccess(cardNum: String?) { id = cardNum }
        }
        reader.readCard(RuntimeEnvironment.getApplication(), listener, "ttySAM")
        waitFor("the IC id") { id != null }
        // A second readCard replaces the first worker, so only one more worker than before stays
        // alive.
        reader.readCard(RuntimeEnvironment.getApplication(), listener, "ttySAM") // again: the first worker ends
        waitFor("one worker") { workers(worker) == before + 1 }
        reader.stopRead()
        assertEquals("1A2B3C4D", id)
    }
}

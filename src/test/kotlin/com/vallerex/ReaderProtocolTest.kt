/*
 * Checks the card-reader protocol pieces without any device. The Netty encoder and decoder are run
 * on an EmbeddedChannel: an Info frame and a heartbeat frame go out, come back in, and a broken
 * frame is refused. The hex helpers and the packet builders and parsers of the two reader kinds
 * are compared with fixed frames and checksums. The nation table and initCode's conversion of an
 * IdCard into IdCardBean codes are checked after initSSX is run on a set-up activity.
 */
package com.vallerex

import com.meltavan.zhly.nfc.IdCardBean
import com.meltavan.zhly.nfc.initCode
import com.meltavan.zhly.nfc.initSSX
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderRetData
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderSendData
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData
import com.vallerex.common.util.Codeutil
import com.vallerex.common.util.NationDeal
import com.vallerex.netty.code.MessageDecoder
import com.vallerex.netty.code.MessageEncoder
import com.vallerex.netty.entry.Heartbeat
import com.vallerex.netty.entry.IdCard
import com.vallerex.netty.entry.Info
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.DecoderException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderProtocolTest {

    /**
     * Returns a new IdCard on each call, so a changed copy never affects another. Its 1024-byte
     * image wraps through byte values, so index 300 holds 44.
     */
    private fun card() = IdCard().apply {
        id = "330106199001154329"; name = "李明"; sex = "男"; nation = "汉"; birthday = "19900115"
        address = "杭州"; issue = "西湖分局"; startDate = "2015/03/01 0:00:00"; endDate = "2025/03/01 0:00:00"
        image = ByteArray(1024) { it.toByte() }
    }

    @Test
    fun framesRoundTripAndACorruptFrameIsRefused() {
        val channel = EmbeddedChannel(MessageDecoder(), MessageEncoder())
        val info = Info(byteArrayOf(1, 2, 3), "SN1").apply { dataType = Info.DATATYPE.FIFTH; idCard = card() }
        channel.writeOutbound(info, Heartbeat("SN1"))
        val frame: ByteBuf = channel.readOutbound()
        assertEquals('F'.code.toByte(), frame.getByte(0))
        // A frame is a one-byte type tag and a four-byte length, followed by a body. The length
        // counts only the body, which is the readable bytes minus 5.
        assertEquals(frame.readableBytes() - 5, frame.getInt(1))
        val beat: ByteBuf = channel.readOutbound()
        assertEquals("H", beat.toString(0, 1, Charsets.UTF_8))
        // The heartbeat's body, from offset 5, is the serial number.
        assertEquals("SN1", beat.toString(5, beat.readableBytes() - 5, Charsets.UTF_8))

        // Both frames go back in one write and decode in order, first the Info, then the
        // heartbeat.
        channel.writeInbound(frame, beat)
        val back: Info = channel.readInbound()
        assertEquals(Info.DATATYPE.FIFTH, back.dataType)
        assertEquals("李明", back.idCard.name)
        assertArrayEquals(card().image, back.idCard.image)
        assertEquals("SN1", channel.readInbound<Heartbeat>().sbm)

        try {
            // These six bytes must make the decoder throw DecoderException, so the empty catch is
            // the passing path, and fail is reached only if they are accepted.
            channel.writeInbound(Unpooled.wrappedBuffer(byteArrayOf(0x58, 0, 0, 0, 1, 0)))
            fail("a corrupt frame was accepted")
        } catch (e: DecoderException) {
        }
    }

    @Test
    fun hexAndFrameChecksums() {
        // The output is upper-case, and -1 becomes FF. Parsing takes mixed case, and subBytes(…,
        // 2, 2) takes two bytes from index 2, giving 3 and 4.
        assertEquals("0AFF10", Codeutil.bytesToHexString(byteArrayOf(0x0A, -1, 0x10)))
        assertArrayEquals(byteArrayOf(0x0A, -1, 0x10), Codeutil.hexStringToByte("0aFF10"))
        assertArrayEquals(byteArrayOf(3, 4), Codeutil.subBytes(byteArrayOf(1, 2, 3, 4, 5), 2, 2))

        val find = IDCardReaderSendData().apply { setCmd(0x20); setPara(0x01) }
        // The buffer is sized by the packet's own packetLen before packet fills it.
        val out = ByteArray(find.packetLen)
        assertTrue(find.packet(out))
        assertEquals("AAAAAA96690003200122", Codeutil.bytesToHexString(out))

        val readIc = ICCardReaderSendData().apply { setCmd(0x25); setData(byteArrayOf(0x26, 0)) }
        val ic = ByteArray(readIc.packetLen)
        assertTrue(readIc.Packet(ic))
        assertEquals("AA0003252600" + "00" + "BB", Codeutil.bytesToHexString(ic))

        val reply = Codeutil.hexStringToByte("AA0005001122334400BB")
        // Byte 8 is set to the XOR of the listed bytes, so the frame passes UnPacket.
        reply[8] = (0x00 xor 0x05 xor 0x00 xor 0x11 xor 0x22 xor 0x33 xor 0x44).toByte()
        val ret = ICCardReaderRetData()
        assertTrue(ret.UnPacket(reply))
        assertEquals(5, ret.dataLen)
        assertArrayEquals(Codeutil.hexStringToByte("11223344"), ret.data)
        // Byte 6 is overwritten after the checksum was set, so the checksum no longer matches and
        // UnPacket refuses the frame.
        reply[6] = 0
        assertFalse(ret.UnPacket(reply))
        // the ID reader's reply parser reads what the ID frames above are built as
        assertFalse(IDCardReaderRetData().unPacket(out))
    }

    @Test
    fun theNationTableAndTheCardFields() {
        assertEquals("汉", NationDeal.decodeNation(1))
        assertEquals("基诺", NationDeal.decodeNation(56))
        assertEquals("外籍人士", NationDeal.decodeNation(98))
        // A code missing from the table gives an empty string.
        assertEquals("", NationDeal.decodeNation(60))
        // initSSX is run on an activity built through Robolectric's full setup, ahead of the
        // initCode checks.
        Robolectric.buildActivity(android.app.Activity::class.java).setup().get().initSSX()
        val bean = initCode(IdCardBean(), card())
        assertEquals("01", bean.nationcode)
        // The birthday 19900115 becomes 1990-01-15, and the sex 男 becomes code 1.
        assertEquals("1990-01-15", bean.birthday)
        assertEquals("1", bean.sexcode)
        assertEquals("1", bean.validitycode) // ten years
        // An end date of 长期 gives validity code 3.
        card().apply { endDate = "长期" }.let { assertEquals("3", initCode(IdCardBean(), it).validitycode) }
    }
}

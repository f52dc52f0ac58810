/*
 * Unit tests for the byte parsers: Parser3, ParserBle, ParserBle2 and ParserClass. Each is fed
 * frames and reports to the recorder's event strings. listener forwards everything to the recorder
 * but also keeps each BrainWave, so tests can check fields the event string leaves out. disconnect
 * collects the addresses a parser asks to drop. packet() builds a frame of two 0xAA bytes, a
 * length, the payload and a one-byte checksum; the tests check checksums, resync, short packets,
 * fake-connection detection, and that each parser instance keeps its own state.
 */
package com.elririo.bluetoothconnect.parSer

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.Frames
import com.elririo.bluetoothconnect.Recorder
import com.elririo.bluetoothconnect.bean.BrainWave
import com.elririo.bluetoothconnect.ble.utils.DataUtils
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue
import com.elririo.bluetoothconnect.utill.CRC16Util
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ParsersTest {
    private val recorder = Recorder()
    private val waves = ArrayList<BrainWave>()
    private val disconnected = ArrayList<String>()
    private val disconnect = DisconnectBlue { disconnected += it }
    /**
     * Kotlin delegation passes every callback to recorder; only onBrainWavedata is overridden, to
     * also store the wave.
     */
    private val listener = object : com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener by recorder {
        override fun onBrainWavedata(macAddress: String?, brainWave: BrainWave) {
            waves += brainWave
            recorder.onBrainWavedata(macAddress, brainWave)
        }
    }

    /**
     * toByte keeps the low 8 bits, so values such as 0xAA or 0xFF fit in a byte.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun packet(vararg payload: Int): ByteArray {
        val body = bytes(*payload)
        // The checksum is the inverted low byte of the payload sum. For example, payload 0x80,
        // 0x02, 0x01, 0x00 sums to 0x83, and the inverse of that masked to a byte is 0x7C.
        return bytes(0xAA, 0xAA, payload.size) + body + (body.sumOf { it.toInt() and 0xff }.inv() and 0xff).toByte()
    }

    @Test
    fun crc16IsTheXmodemVariantOfPolynomial1021() {
        // "123456789" is the usual check input; the result comes back as two ints, high byte
        // first.
        val crc = CRC16Util.Crc16Calc1021("123456789".toByteArray(), 9)
        assertArrayEquals(intArrayOf(0x31, 0xC3), crc)
    }

    @Test
    fun parser3ReadsEveryPacketKind() {
        // "M" is the address the parser puts on every event it reports.
        val parser = Parser3(listener, disconnect, "M")
        parser.parseBytes(Frames.brainWave(signal = 20, attention = 60, meditation = 40, delta = 0x0A0B0C))
        val wave = waves.single()
        // Frames.brainWave fills the eight bands with values counting up from delta, so this
        // checks each band's position in the packet.
        assertEquals(listOf(0x0A0B0C, 0x0A0B0D, 0x0A0B0E, 0x0A0B0F, 0x0A0B10, 0x0A0B11, 0x0A0B12, 0x0A0B13),
            listOf(wave.delta, wave.theta, wave.lowAlpha, wave.highAlpha, wave.lowBeta, wave.highBeta, wave.lowGamma, wave.middleGamma))
        assertEquals(listOf(7, 90, 3, 72), listOf(wave.ap, wave.batteryCapacity, wave.grind, wave.heartRate))
        assertEquals(36.5f, wave.temperature)
        assertEquals(2.512, wave.hardwareversion, 1e-9)

        recorder.events.clear()
        // Three frames are fed in one call. The rr reading 0x0023 does not appear in the reported
        // list, while the other three do.
        parser.parseBytes(Frames.raw(-300) + Frames.gravity(-1, 2, 300) + Frames.rr(800, 0x0023, 790, 780))
        assertEquals(listOf("raw M -300", "gravity M -1 2 300", "rr M [800, 790, 780]"), recorder.events)
    }

    @Test
    fun parser3RefusesBadChecksumsAndKeepsSyncAfterThem() {
        val parser = Parser3(listener, disconnect, "M")
        // Bumping the last byte breaks the checksum; parseByte returns a status for every byte,
        // and the last one holds the packet's result.
        val badRaw = Frames.raw(5).also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertEquals(Parser3.PST_PACKET_CHECKSUM_FAILED, badRaw.map { parser.parseByte(it) }.last())
        val badGravity = Frames.gravity(1, 2, 3).also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertEquals(Parser3.PST_PACKET_CHECKSUM_FAILED, badGravity.map { parser.parseByte(it) }.last())
        // Corrupting byte 11 inside the rr frame also means no event is reported.
        val badRr = Frames.rr(800, 810, 790, 780).also { it[11] = (it[11] + 1).toByte() }
        parser.parseBytes(badRr)
        assertEquals(emptyList<String>(), recorder.events)

        // A valid frame right after the bad ones is parsed, so the parser has found the frame
        // boundary again.
        parser.parseBytes(Frames.raw(6))
        assertEquals(listOf("raw M 6"), recorder.events)
    }

    @Test
    fun parser3HandlesShortPacketsHeartRateFlagsAndTemperatureJumps() {
        val parser = Parser3(listener, disconnect, "M")
        // Only the first 36 bytes plus a zero byte are fed; the wave is still reported, with ap,
        // battery and heart rate left at 0.
        val noExtension = Frames.brainWave(signal = 20, attention = 60, meditation = 40).copyOfRange(0, 36)
        parser.parseBytes(noExtension + bytes(0x00))
        assertEquals(listOf(0, 0, 0), waves.last().let { listOf(it.ap, it.batteryCapacity, it.heartRate) })
        // A packet that ends early may be followed right away by the next one.
        val noBlock = Frames.brainWave(signal = 20, attention = 60, meditation = 40).copyOfRange(0, 40)
        recorder.events.clear()
        // Each truncated packet is immediately followed by a raw frame, and both still come out in
        // order.
        parser.parseBytes(noExtension + Frames.raw(7) + noBlock + Frames.raw(8))
        assertEquals(listOf("wave M 20 60 40 0", "raw M 7", "wave M 20 60 40 0", "raw M 8"), recorder.events)

        parser.parseBytes(Frames.brainWave(signal = 20, attention = 60, meditation = 40, heartRate = 0xff))
        // A heart-rate byte of 0xff is reported as -1.
        assertEquals(-1, waves.last().heartRate)
        // Changing the byte three from the end makes the heart rate come out as 0 instead of the
        // default 72.
        val badCheck = Frames.brainWave(signal = 20, attention = 60, meditation = 40).also { it[it.size - 3] = 0x54 }
        parser.parseBytes(badCheck)
        assertEquals(0, waves.last().heartRate)

        parser.parseBytes(Frames.brainWave(signal = 20, attention = 60, meditation = 40, temperature = 42))
        // A reading of 42 comes out as 36.5, the value already seen, while 37 below is accepted as
        // 37.5.
        assertEquals(36.5f, waves.last().temperature)
        parser.parseBytes(Frames.brainWave(signal = 20, attention = 60, meditation = 40, temperature = 37))
        assertEquals(37.5f, waves.last().temperature)

        // The block's last byte is a status, never read as a field code.
        for (status in listOf(0x02, 0x03, 0x04)) {
            parser.parseBytes(Frames.brainWave(signal = 20, attention = 44, meditation = 40, status = status))
        }
        // For each of the three status values, signal, attention and heart rate are still read
        // correctly.
        assertEquals(List(3) { listOf(20, 44, 72) }, waves.takeLast(3).map { listOf(it.signal, it.att, it.heartRate) })
    }

    @Test
    fun parser3DisconnectsAFakeConnection() {
        val parser = Parser3(listener, disconnect, "M")
        // Nine frames with signal 0 and unchanged attention and meditation are not enough; the
        // tenth triggers the disconnect callback with "M".
        repeat(9) { parser.parseBytes(Frames.brainWave(signal = 0, attention = 50, meditation = 50)) }
        assertEquals(emptyList<String>(), disconnected)
        parser.parseBytes(Frames.brainWave(signal = 0, attention = 50, meditation = 50))
        assertEquals(listOf("M"), disconnected)

        // Attention and meditation change on every frame, so no second disconnect happens.
        repeat(10) { parser.parseBytes(Frames.brainWave(signal = 0, attention = 50 + it, meditation = 50 + it)) }
        assertEquals(listOf("M"), disconnected)
    }

    @Test
    fun parserBleReadsHexTextFrames() {
        // ParserBle reads straight into the recorder; it is not given a disconnect callback.
        val parser = ParserBle(recorder, "M")
        // Each notification is one frame, AA AA <frame> 23 23; a frame is read once the next begins.
        fun frame(vararg body: Int) = bytes(0xAA, 0xAA, *body, 0x23, 0x23)
        val eeg = intArrayOf(30, 0, 0, *IntArray(24) { it }, 0, 60, 0, 40, 0, 0, 7, 0, 95)
        // Bytes before the first frame start, and a stray tail ending in 0x23 0x23, produce no
        // event.
        parser.parseBytes(bytes(0x46, 0x4D, 0x3A, 0x41, 0x3B))
        parser.parseBytes(bytes(0xFE, 0xD4, 0x23, 0x23))
        parser.parseBytes(frame(0x04, 0x80, 0x02, 0xFE, 0xD4))
        parser.parseBytes(frame(0x20, 0x02, *eeg))
        parser.parseBytes(frame(0x08, 0x60, 0x06, 0, 1, 0xFF, 0xFE, 1, 0))
        // This last frame only pushes out the gravity frame before it; it is not read itself
        // because no frame follows, which leaves three events.
        parser.parseBytes(frame(0x04, 0x80, 0x02, 0, 1))
        assertEquals(listOf("raw M -300", "wave M 30 60 40 0", "gravity M 1 -2 256"), recorder.events)
        assertEquals("46 4D 3A", DataUtils.printHexString(bytes(0x46, 0x4D, 0x3A)))
        // Hex text is written as spaced uppercase pairs, and surrounding spaces are ignored when
        // reading it back.
        assertArrayEquals(bytes(0x46, 0x4D, 0x3A), DataUtils.hexStringToByte(" 46 4D 3A "))
    }

    @Test
    fun parserBle2ReadsPacketsAndSkipsUnknownOnes() {
        val parser = ParserBle2(listener, disconnect, "M")
        // A packet with an unknown leading code is skipped, and the raw frame after it is still
        // read.
        parser.parseBytes(packet(0x01, 0x02, 0x03, 0x04, 0x05))
        parser.parseBytes(Frames.raw(1234))
        val payload = bytes(0x03, 0, 1, 0, 2, 0, 3)
        val crc = CRC16Util.Crc16Calc1021(payload, 7)
        // This gravity payload carries a two-byte CRC16 over its seven bytes rather than the
        // one-byte sum checksum.
        parser.parseBytes(bytes(0xAA, 0xAA, 7) + payload + bytes(crc[0], crc[1]))
        // A brain-wave packet cut to 40 bytes plus a zero byte still gives ap 7 and battery 90.
        parser.parseBytes(Frames.brainWave(signal = 20, attention = 60, meditation = 40).copyOfRange(0, 40) + bytes(0))
        assertEquals(listOf("raw M 1234", "gravity M 1 2 3", "wave M 20 60 40 0"), recorder.events)
        assertEquals(listOf(7, 90), listOf(waves.last().ap, waves.last().batteryCapacity))
    }

    @Test
    fun parserClassReadsClassicPacketsAndRefusesBadChecksums() {
        val parser = ParserClass(recorder, "M")
        val eeg = IntArray(24) { it }
        // The values after codes 0x02, 0x04 and 0x05 (10, 55 and 66) appear in the wave event;
        // 0x83 is followed by a length of 24 and that many bytes.
        assertEquals(ParserClass.PST_PACKET_PARSED_SUCCESS, packet(0x02, 10, 0x83, 24, *eeg, 0x04, 55, 0x05, 66).map { parser.parseByte(it) }.last())
        // The value bytes 0x01, 0x00 come out as raw 256.
        parser.parseBytes(packet(0x80, 0x02, 0x01, 0x00))
        // Zeroing the checksum byte makes parseByte end with PST_PACKET_CHECKSUM_FAILED, and no
        // event is added.
        val bad = packet(0x80, 0x02, 0x00, 0x05).also { it[it.size - 1] = 0 }
        assertEquals(ParserClass.PST_PACKET_CHECKSUM_FAILED, bad.map { parser.parseByte(it) }.last())
        assertEquals(listOf("wave M 10 55 66 0", "raw M 256"), recorder.events)

        // An unknown code's value is skipped, and two parsers keep their own packets.
        recorder.events.clear()
        val other = ParserClass(recorder, "N")
        val blink = packet(0x16, 0x04, 0x02, 10, 0x04, 55, 0x05, 66)
        // The packet is split across two calls with another parser's whole packet in between; the
        // 0x16 code and its value are skipped, and both events come out intact.
        parser.parseBytes(blink.copyOfRange(0, 5))
        other.parseBytes(packet(0x80, 0x02, 0x01, 0x00))
        parser.parseBytes(blink.copyOfRange(5, blink.size))
        assertEquals(listOf("raw N 256", "wave M 10 55 66 0"), recorder.events)
    }
}

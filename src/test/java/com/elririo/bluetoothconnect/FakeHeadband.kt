package com.elririo.bluetoothconnect

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.elririo.bluetoothconnect.bean.BrainWave
import com.elririo.bluetoothconnect.bean.Gravity
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener
import com.elririo.bluetoothconnect.utill.CRC16Util
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Plays one BLE headband through Robolectric's Bluetooth shadows. */
class FakeHeadband(val mac: String, val name: String) {
    val device = adapter().getRemoteDevice(mac).also { shadowOf(it).setName(name) }
    val notifyCharacteristic = BluetoothGattCharacteristic(
        UUIDUtils.CMD_READ_CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    ).apply { addDescriptor(BluetoothGattDescriptor(UUIDUtils.CCC, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    val writeCharacteristic = BluetoothGattCharacteristic(
        UUIDUtils.CMD_WRITE_CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    /** Shows up in every running LE scan with its name in the advertisement. */
    fun advertise() {
        val nameBytes = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes)
        val scanner = adapter().bluetoothLeScanner
        shadowOf(scanner).scanCallbacks.toList().forEach {
            it.onScanResult(1, ScanResult(device, record, -50, 0L))
        }
        idle()
    }

    /** Accepts the last GATT connection: services, notify and its descriptor (without [notify], no notify characteristic). */
    fun accept(notify: Boolean = true) {
        val service = BluetoothGattService(UUIDUtils.CMD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        if (notify) service.addCharacteristic(notifyCharacteristic)
        service.addCharacteristic(writeCharacteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic)
        shadowOf(gatt).notifyConnection(mac)
        idle()
    }

    /** Fails the connection attempt (GATT error 133), and any retry the link makes of its own. */
    fun refuse() {
        do {
            val attempts = shadowOf(device).bluetoothGatts.size
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            idle()
        } while (shadowOf(device).bluetoothGatts.size > attempts)
    }

    fun send(vararg frames: ByteArray) {
        // As the framework does: the value is set on the characteristic for the older callback,
        // which the default of the newer one calls.
        frames.forEach {
            notifyCharacteristic.value = it
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyCharacteristic, it)
        }
        idle()
    }

    companion object {
        fun adapter(): BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        fun enableBluetooth() = shadowOf(adapter()).setEnabled(true)

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Frames as the headband sends them (sync 0xAA 0xAA, Parser3's format). */
object Frames {
    private fun checksum(payload: ByteArray) = (payload.sumOf { it.toInt() and 0xff }.inv() and 0xff).toByte()

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** The 0x20 packet, its 0x06 extension (ap, battery) and the 0x08 block (temperature, heart rate). */
    fun brainWave(
        signal: Int, attention: Int, meditation: Int, delta: Int = 0x010203,
        ap: Int = 7, battery: Int = 90, grind: Int = 3, temperature: Int = 36, heartRate: Int = 72, status: Int = 0
    ): ByteArray {
        val eeg = (0 until 8).flatMap { band -> val v = delta + band; listOf(v shr 16, v shr 8, v) }
        val payload = bytes(0x02, signal, 0x83, 24, *eeg.toIntArray(), 0x04, attention, 0x05, meditation)
        val extension = bytes(0x06, ap, 0x07, battery)
        val block = bytes(0x08, 0x25, grind, 0x12, temperature, 5, heartRate, 0x55, 0, status)
        return bytes(0xAA, 0xAA, 0x20) + payload + checksum(payload) + extension + block
    }

    fun raw(value: Int): ByteArray {
        val payload = bytes(0x80, 0x02, value shr 8, value)
        return bytes(0xAA, 0xAA, 0x04) + payload + checksum(payload)
    }

    fun gravity(x: Int, y: Int, z: Int): ByteArray {
        val payload = bytes(0x03, y shr 8, y, x shr 8, x, z shr 8, z)
        val crc = CRC16Util.Crc16Calc1021(payload, payload.size)
        return bytes(0xAA, 0xAA, 0x07) + payload + bytes(crc[0], crc[1])
    }

    /** Four RR intervals, the packet's sum byte and two trailing bytes. */
    fun rr(vararg intervals: Int): ByteArray {
        val pairs = intervals.flatMap { listOf(it shr 8, it and 0xff) }
        val sum = (11 + pairs.sum()) and 0xff
        return bytes(0xAA, 0xBB, 11, *pairs.toIntArray(), sum, 0, 0)
    }
}

/** Records every listener call as one line, from any thread. */
class Recorder : OnConnectListener, EEGPowerDataListener {
    val events = CopyOnWriteArrayList<String>()

    override fun onConnectStart(d: BlueConnectDevice?) { events += "start ${d?.address}" }
    override fun onConnectting(d: BlueConnectDevice?) { events += "connecting ${d?.address}" }
    override fun onConnectSuccess(d: BlueConnectDevice?) { events += "success ${d?.address}" }
    override fun onConnectFailed(d: BlueConnectDevice?) { events += "failed ${d?.address}" }
    override fun onConnectionLost(d: BlueConnectDevice?) { events += "lost ${d?.address}" }
    override fun onBrainWavedata(mac: String?, w: BrainWave) { events += "wave $mac ${w.signal} ${w.att} ${w.med} ${w.heartRate}" }
    override fun onGravity(mac: String?, g: Gravity) { events += "gravity $mac ${g.X} ${g.Y} ${g.Z}" }
    override fun onRR(mac: String?, rr: ArrayList<Int>, sampleRate: Int) { events += "rr $mac $rr" }
    override fun onRawData(mac: String?, raw: Int) { events += "raw $mac $raw" }
}

/** Runs the main looper until the condition holds; fails after ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Waits until a worker thread has scheduled its delayed retry on the main looper, then lets that time pass. */
fun idleUntilRetry(delay: Duration) {
    waitFor { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO }
    shadowOf(Looper.getMainLooper()).idleFor(delay)
}

/**
 * A classic (RFCOMM) socket whose connects are recorded, and refused while [refuse] is set; [whileConnecting]
 * runs once inside the next connect. Closing it ends the stream that its reader waits on, as on a device.
 */
@Implements(BluetoothSocket::class)
class RecordingBluetoothSocket : ShadowBluetoothSocket() {
    @Implementation
    public override fun connect() {
        sockets += this
        whileConnecting().also { whileConnecting = {} }
        if (refuse) throw IOException("refused")
        super.connect()
    }

    @Implementation
    public override fun close() {
        super.close()
        inputStreamFeeder.close()
    }

    /** The headband's side of the stream: what it sends. */
    fun send(vararg frames: ByteArray) = frames.forEach { inputStreamFeeder.write(it); inputStreamFeeder.flush() }

    /** Breaks the link: the headband's writer goes away mid-stream, so a pending read fails ("Pipe broken"). */
    fun breakLink() = thread { inputStreamFeeder.write(0) }.join()

    companion object {
        val sockets = CopyOnWriteArrayList<RecordingBluetoothSocket>()
        @Volatile var refuse = false
        @Volatile var whileConnecting: () -> Unit = {}
    }
}

/**
 * A GATT link that disconnects like the real stack: the disconnect event comes later, on the main
 * looper, and not at all once the link is closed (the plain shadow calls back at once, from inside
 * the caller and again from inside its own callback).
 */
@Implements(BluetoothGatt::class)
class AsyncLikeBluetoothGatt : ShadowBluetoothGatt() {
    @Implementation
    public override fun disconnect() {
        Handler(Looper.getMainLooper()).post { if (!isClosed) super.disconnect() }
    }
}

/** A paired classic headband, found by discovery through ACTION_FOUND. */
fun bondedDevice(mac: String, name: String, bondState: Int = BluetoothDevice.BOND_BONDED): BluetoothDevice =
    FakeHeadband.adapter().getRemoteDevice(mac).also {
        shadowOf(it).setName(name)
        shadowOf(it).setBondState(bondState)
    }

/*
 * Helpers used by BlePeripheral. connectGatt2 opens a GATT connection pinned to the LE transport:
 * from API 23 it calls the public overload, on older releases it calls a hidden one by reflection,
 * and if that fails it uses the plain call. disconnect2 disconnects and closes in one step and
 * returns false only when either call throws.
 */
@file:JvmName("BlePeripheralKt")

package com.beldavel.plugin.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.os.Build
import android.util.Log

@SuppressLint("MissingPermission")
fun BluetoothDevice.connectGatt2(
    context: Context,
    autoConnect: Boolean,
    callback: BluetoothGattCallback
): BluetoothGatt {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
    }
    // Below M, the transport overload and TRANSPORT_LE are not public, so both are looked up on
    // the device class.
    try {
        val connectGattMethod = this.javaClass.getDeclaredMethod(
            "connectGatt",
            Context::class.java,
            Boolean::class.javaPrimitiveType,
            BluetoothGattCallback::class.java,
            Int::class.javaPrimitiveType
        )
        connectGattMethod.setAccessible(true)
        // 获取到TRANSPORT_LE的值
        val TRANSPORT_LE = this.javaClass.getDeclaredField("TRANSPORT_LE").getInt(null)
        //调用connectGatt()设置TRANSPORT_LE
        return connectGattMethod.invoke(this, context, false, callback, TRANSPORT_LE) as BluetoothGatt
    } catch (e: Exception) {
        //调用连接（低版本无）
        return connectGatt(context, false, callback)
    }
}

@SuppressLint("MissingPermission")
fun BluetoothGatt.disconnect2(): Boolean {
    // Closing right after disconnect releases the GATT, so the object cannot be reconnected
    // afterwards.
    try {
        this.disconnect()
        this.close()
        return true
    } catch (e: Exception) {
        Log.e("BluetoothGatt", "disconnect error", e)
    }
    return false
}

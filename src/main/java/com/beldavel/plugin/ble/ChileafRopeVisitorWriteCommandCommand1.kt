package com.beldavel.plugin.ble

object ChileafRopeVisitorWriteCommandCommand1: (ByteArray) -> Int {
    override fun invoke(it: ByteArray): Int {    // 校验, 公式为 (256 - 字节总和低8位) ^ 0x3A
        // Returns 0..255. A sum low byte of 0x10 gives 0xF0 xor 0x3A = 0xCA, and a low byte of 0
        // gives 0x3A.
        return (((256u - (it.sumOf { b -> b.toUInt() }).toUByte().toUInt()) xor 0x3Au)).toUByte().toInt()
    }

}

/*
 * Turns numbers into display text: up to ten bytes as lowercase hex, and millisecond or second
 * counts as zero-padded colon-separated time. The hex method counts in the shared field num and
 * zeroes it before returning.
 */
package com.privavio.xinl.doorbell.utils

object CommonUtils {
    var num = 0

    fun bytesToHexStringTopTen(src: ByteArray?): String? {
        val stringBuilder = StringBuilder()
        if (src == null || src.isEmpty()) {
            return null
        }
        for (b in src) {
            val v = b.toInt() and 0xFF
            val hv = Integer.toHexString(v)
            // Pads one-digit hex, so 0x0A becomes 0a; every entry, even the last, ends with a
            // comma and two spaces.
            if (hv.length < 2) {
                stringBuilder.append(0)
            }
            stringBuilder.append(hv)
            stringBuilder.append(",  ")
            // After the tenth byte the loop breaks, so a 12-byte array yields ten entries.
            num++

            if (num == 10) {
                num = 0
                break
            }
        }
        num = 0
        return stringBuilder.toString()
    }

    // 将毫秒数换算成 分:秒，超过60分钟时换算成 时:分:秒
    fun timeCycle(millisecond: Int): String {
        var hour = 0
        var min: String
        var sec: String
        // Example: 125000 ms gives s=125 and sec 05, then s=2 minutes and the result 02:05.
        var s = millisecond / 1000
        sec = if (s % 60 < 10) {
            "0" + s % 60
        } else {
            (s % 60).toString()
        }
        s /= 60
        // An hour field appears only above 60 minutes; exactly 60 minutes gives 60:ss.
        if (s > 60) {
            hour = s / 60
            min = if (s % 60 < 10) {
                "0" + s % 60
            } else {
                (s % 60).toString()
            }
            sec = if (hour < 10) {
                "0$hour:$min:$sec"
            } else {
                "$hour:$min:$sec"
            }
        } else {
            hour = s
            sec = if (hour < 10) {
                "0$hour:$sec"
            } else {
                "$hour:$sec"
            }
        }
        return sec
    }

    fun formatTime(time: Int): String {
        var min: Int
        var hour: Int
        var sec: Int
        var timeStr: String
        // Input is seconds: 3725 gives 01:02:05, while 3600 stays in the short form as 60:00.
        if (time > 3600) {
            hour = time / 3600
            min = time % 3600 / 60
            sec = time % 3600 % 60
            timeStr = String.format("%02d:%02d:%02d", hour, min, sec)
        } else {
            min = time / 60
            sec = time % 60
            timeStr = String.format("%02d:%02d", min, sec)
        }
        return timeStr
    }
}

/*
 * Stand-in for the MB-OS board and its USB / BLE link, which are hardware. It opens and closes like
 * the link, takes the text lines that ui/Protocol makes and keeps what the board's 5×5 matrix would
 * show (brightness and the 25 LEDs), so that runs and tests can read it.
 */
package com.cyberia.mbos.device

object DeviceLink {
    /** "usb" or "ble" while open, null while closed. */
    @Volatile
    var type: String? = null
        private set
    val isOpen: Boolean get() = type != null

    var brightness = 0
        private set
    val leds = BooleanArray(25)
    /** Every line the board took since the link opened, in order. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Each open starts a fresh session with a dark board. */
    fun open(type: String) {
        brightness = 0
        leds.fill(false)
        received.clear()
        this.type = type
    }

    fun close() {
        type = null
    }

    /** Returns false when the link is closed or the board doesn't know the line. */
    fun send(line: String): Boolean {
        if (!isOpen) return false
        val parts = line.trim().split(' ')
        when (parts[0]) {
            "BRIGHT" -> brightness = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 9) ?: return false
            "SHOW" -> {
                val bits = parts.getOrNull(1)?.replace(":", "") ?: return false
                if (bits.length != 25) return false
                bits.forEachIndexed { i, c -> leds[i] = c == '1' }
            }
            "CLEAR" -> leds.fill(false)
            else -> return false
        }
        received += line
        return true
    }
}

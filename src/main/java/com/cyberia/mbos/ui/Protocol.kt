package com.cyberia.mbos.ui

/** MB-OS 点阵的文本指令，一行一条。 */
object Protocol {
    /** 亮度 0..9。 */
    fun brightness(n: Int) = "BRIGHT ${n.coerceIn(0, 9)}"

    /** 显示一帧：25 个点按行排，每行 5 个，行间用冒号分隔。 */
    fun show(frame: BooleanArray) =
        "SHOW " + frame.toList().chunked(5).joinToString(":") { row -> row.joinToString("") { if (it) "1" else "0" } }

    fun clear() = "CLEAR"
}

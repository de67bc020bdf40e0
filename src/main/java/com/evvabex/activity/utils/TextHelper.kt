package com.evvabex.activity.utils

/** Short labels for the input bar. */
object TextHelper {

    /** The first four characters of a name (the input bar adds "..." itself); null stays null. */
    @JvmStatic
    fun formatName(name: String?): String? = name?.take(4)
}

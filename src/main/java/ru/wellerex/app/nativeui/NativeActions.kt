/*
 * Callbacks letting native UI open a named screen or a web URL.
 */
package ru.wellerex.app.nativeui

interface NativeActions {
    fun openScreen(screen: String)

    fun openWeb(url: String)
}

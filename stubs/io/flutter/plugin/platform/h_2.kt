// Stand-in for a Flutter platform view, which can't be had here: it keeps whether it is shown.
package io.flutter.plugin.platform

class h_2 {
    @JvmField var visible = true

    fun d(show: Boolean) {
        visible = show
    }
}

// Stand-in for Flutter's engine and its native bridge, which can't be had here: it records the font prefetch.
package io.flutter.embedding.engine

class FlutterJNI {
    @JvmField var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }
}

class FlutterEngine(@JvmField val jni: FlutterJNI)

// Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program, not rebuilt here):
// an Activity whose onCreate makes a FlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

// Stand-in for the Flutter embedding's FlutterActivity (no Flutter engine or Dart VM here): an Activity that
// makes a FlutterEngine in onCreate and hands it to configureFlutterEngine, so the app's channel handler can be
// called from outside through flutterEngine.dartExecutor.binaryMessenger.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        // The Dart UI is not drawn here; a plain surface stands where it would be.
        val surface = View(this)
        surface.setBackgroundColor(
            if (getTransparencyMode() == TransparencyMode.transparent) Color.TRANSPARENT else Color.WHITE
        )
        setContentView(surface)
        configureFlutterEngine(engine)
    }

    open fun getTransparencyMode(): TransparencyMode {
        return TransparencyMode.opaque
    }

    /**
     * Empty here, while Flutter's FlutterActivity registers the generated plugins on the engine by
     * default.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}

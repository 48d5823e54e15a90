// Stand-in for the Flutter engine's DartExecutor: it only carries the messenger the channels use.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

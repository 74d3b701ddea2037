/*
 * Stand-in for Flutter's embedding (not served by any registry): an engine is its Dart executor
 * and the messenger on which the app registers its channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Drops every channel handler, so Dart's later calls get notImplemented. */
    public void destroy() {
        dartExecutor.getBinaryMessenger().clear();
    }
}

/*
 * Stand-in for Flutter's embedding (not served by any registry). There is no Dart VM here: running
 * an entrypoint hands its name and the engine's messenger to the Dart side that the host supplies
 * through the static hook dart.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.function.BiConsumer;

public class DartExecutor {
    /** The Dart side: receives each entrypoint that an engine runs, with that engine's messenger. */
    public static BiConsumer<String, BinaryMessenger> dart = (entrypoint, messenger) -> {};

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        dart.accept(entrypoint.dartEntrypointFunctionName, binaryMessenger);
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }
}

// Stand-in for Flutter's generated plugin list: this app registers no plugins.
package io.flutter.plugins;

import io.flutter.embedding.engine.b;

public final class GeneratedPluginRegistrant {

    public static void registerWith(b flutterEngine) {
    }
}

// Stand-in for the Flutter engine's plug-in registry callbacks (the engine is not served by any
// registry): only the new-intent listener.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}

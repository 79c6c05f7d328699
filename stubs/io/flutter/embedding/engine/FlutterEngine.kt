// Stand-in for Flutter's engine (a host program, not rebuilt here): no Dart runs; the messenger
// takes the Flutter side's method calls, and the plugin registry keeps the plugins it is given.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class PluginRegistry {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    /** Keeps one plugin of each class; a second one of the same class is ignored. */
    fun add(plugin: FlutterPlugin) {
        plugins.putIfAbsent(plugin.javaClass, plugin)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)
}

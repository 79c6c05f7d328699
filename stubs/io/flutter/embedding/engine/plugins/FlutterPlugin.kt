// Stand-in for Flutter's plugin interface (the Flutter engine is a host program, not rebuilt here).
package io.flutter.embedding.engine.plugins

interface FlutterPlugin

// Stand-in for an outside Flutter plugin (outside code): a plain FlutterPlugin.
package o2

import io.flutter.embedding.engine.plugins.FlutterPlugin

class i0_2 : FlutterPlugin

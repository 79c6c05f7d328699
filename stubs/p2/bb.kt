// Stand-in for an outside Flutter plugin (outside code): a plain FlutterPlugin.
package p2

import io.flutter.embedding.engine.plugins.FlutterPlugin

class bb : FlutterPlugin

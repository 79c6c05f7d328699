// Stand-in for an outside Flutter plugin (outside code): a plain FlutterPlugin.
package k1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class f_2 : FlutterPlugin

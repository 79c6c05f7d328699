// Stand-in for an outside Flutter plugin (outside code): a plain FlutterPlugin.
package u1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class d0_2 : FlutterPlugin

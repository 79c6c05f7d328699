// Stand-in for an outside Flutter plugin (outside code): a plain FlutterPlugin.
package s1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class a_2 : FlutterPlugin

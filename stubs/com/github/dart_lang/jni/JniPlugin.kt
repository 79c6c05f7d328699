// Stand-in for an outside Flutter plugin (outside code): a plain FlutterPlugin.
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin

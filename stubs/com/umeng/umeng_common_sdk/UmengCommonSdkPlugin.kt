// Stand-in for an outside Flutter plugin (outside code): a plain FlutterPlugin.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin

package com.telvator.lkmhzs

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: Robolectric is the Android host that starts MainActivity, and this class plays the
 * Flutter side. It reads the calls file named by -Dcalls (a method a line, then optionally its
 * arguments as a JSON object), sends each on the app's channel and prints its reply. With
 * -Dconsent=true the privacy consent is stored before the start, as the Flutter side stores it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        if (System.getProperty("consent") == "true") storeConsent()
        val activity = startMainActivity()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val method = line.trim().substringBefore(' ')
            val json = line.trim().substringAfter(' ', "")
            val arguments = if (json.isBlank()) null else JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
            println("$method -> ${activity.call(method, arguments)}")
        }
    }
}

fun storeConsent() {
    RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
        .putBoolean("flutter.privacy_consent_agreed", true).commit()
}

fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call on fanhua/app_control, as the Flutter side does, and waits for its reply unless told not to. */
fun MainActivity.call(method: String, arguments: Map<String, Any?>? = null, wait: Boolean = true): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("fanhua/app_control", MethodCall(method, arguments), reply)
    val deadline = System.currentTimeMillis() + if (wait) 10_000 else 0
    while (!reply.answered && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!reply.answered) Thread.sleep(5)
    }
    return reply
}

class Reply : MethodChannel.Result {
    @Volatile var answered = false
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null
    private var text = "no reply"

    override fun success(result: Any?) = answer(result, null, show(result))
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(null, errorCode, "error $errorCode: $errorMessage")
    override fun notImplemented() = answer(null, null, "notImplemented")

    private fun answer(value: Any?, errorCode: String?, text: String) {
        check(!answered) { "answered twice" }
        check(Looper.myLooper() == Looper.getMainLooper()) { "the engine takes replies on the main thread only" }
        this.value = value
        this.errorCode = errorCode
        this.text = text
        answered = true
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    override fun toString() = text
}

/*
 * Checks what MainActivity sets up at start: the base plugins on every start, the gated plugins
 * only when consent was stored before start, the title, and a working channel.
 */
package com.telvator.lkmhzs

import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Plugins expected after every start, with or without consent.
     */
    private val basePlugins = listOf(JniPlugin::class.java, JniFlutterPlugin::class.java, o2.i0_2::class.java, u1.d0_2::class.java, p2.bb::class.java)
    /**
     * Plugins expected only when consent is already stored when the activity starts.
     */
    private val gatedPlugins = listOf(k1.f_2::class.java, r1.a_2::class.java, s1.a_2::class.java, UmengCommonSdkPlugin::class.java)

    @Test
    fun startRegistersBasePluginsSetsTitleAndAnswersOnTheChannel() {
        val activity = startMainActivity()
        val plugins = activity.flutterEngine!!.plugins
        assertEquals(basePlugins.map { true }, basePlugins.map { plugins.has(it) })
        assertEquals(gatedPlugins.map { false }, gatedPlugins.map { plugins.has(it) })
        assertEquals(activity.getString(R.string.title), activity.title)
        // After the title is changed, idling the main looper for 1.5 s must bring back
        // R.string.title.
        activity.title = "other"
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1500))
        assertEquals(activity.getString(R.string.title), activity.title)
        assertEquals("223", activity.call("getAppBuildNumber").value)
    }

    @Test
    fun consentStoredBeforeStartRegistersGatedPlugins() {
        // Consent is stored before startMainActivity here; in the first test it is not, and these
        // plugins stay unregistered.
        storeConsent()
        val plugins = startMainActivity().flutterEngine!!.plugins
        assertEquals(gatedPlugins.map { true }, gatedPlugins.map { plugins.has(it) })
    }
}

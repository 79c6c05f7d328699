/*
 * Drives MainActivity's fanhua/app_control channel under Robolectric. Each test starts a fresh
 * activity with startMainActivity and sends calls with call(), which idles the main looper until
 * the reply arrives. Shadows set the system state that the replies are checked against: memory,
 * network, battery broadcasts, downloads, permissions and launcher apps. Consent is stored partway
 * through several tests, so one method is checked both before and after it.
 */
package com.telvator.lkmhzs

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.umeng.commonsdk.UMConfigure
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppControlTest {
    /**
     * The Robolectric application: system-service shadows and sticky broadcasts set through it are
     * what the activity's replies are compared with.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The permission requestInstalledAppsAccess is expected to request; it acts as a runtime
     * permission only once it is registered as dangerous below.
     */
    private val permission = "com.android.permission.GET_INSTALLED_APPS"

    /**
     * Before consent, the call errors and no gated plugin is registered. After it, the call
     * succeeds with null, registers UmengCommonSdkPlugin and k1.f_2, and pre-initialises
     * UMConfigure with the application context rather than the activity.
     */
    @Test
    fun prepareUmengNeedsConsentThenRegistersGatedPluginsOnce() {
        val activity = startMainActivity()
        val plugins = activity.flutterEngine!!.plugins
        assertEquals("privacy_not_agreed", activity.call("prepareUmengAnalyticsInitialization").errorCode)
        assertFalse(plugins.has(UmengCommonSdkPlugin::class.java))
        storeConsent()
        val first = activity.call("prepareUmengAnalyticsInitialization")
        assertTrue(first.answered && first.errorCode == null && first.value == null)
        assertTrue(plugins.has(UmengCommonSdkPlugin::class.java) && plugins.has(k1.f_2::class.java))
        assertEquals(app, UMConfigure.context)
        // A repeat call must still answer with null; PluginRegistry keeps one plugin per class, so
        // a second registration would not show in has().
        assertEquals("null", activity.call("prepareUmengAnalyticsInitialization").toString())
    }

    @Test
    fun interstitialAdsNeedConsentAndALoadBeforeShow() {
        val activity = startMainActivity()
        val ad = mapOf("requestId" to "r1", "codeId" to "c1")
        // Show with nothing loaded replies unavailable rather than an error, and needs no consent.
        assertEquals("unavailable", activity.call("showInterstitialAd", ad).value)
        assertEquals("privacy_not_agreed", activity.call("loadInterstitialAd", ad).errorCode)
        storeConsent()
        // InterstitialAdManager checks consent before codeId, so a blank codeId is reported only
        // after storeConsent.
        assertEquals("invalid_code_id", activity.call("loadInterstitialAd", mapOf("requestId" to "r1", "codeId" to " ")).errorCode)
        assertEquals(true, activity.call("loadInterstitialAd", ad).value)
        // Show removes the ad before the close callback answers closed, so the next show finds
        // nothing.
        assertEquals("closed", activity.call("showInterstitialAd", ad).value)
        assertEquals("unavailable", activity.call("showInterstitialAd", ad).value)
        assertEquals(true, activity.call("loadInterstitialAd", ad).value)
        // Cancel destroys the loaded ad; the reply to cancelInterstitialAd itself is not
        // inspected.
        activity.call("cancelInterstitialAd", ad)
        assertEquals("unavailable", activity.call("showInterstitialAd", ad).value)
    }

    @Test
    fun moveTaskToBackgroundIsFalseOnceFinishing() {
        val activity = startMainActivity()
        assertEquals(true, activity.call("moveTaskToBackground").value)
        activity.finish()
        // Once finish() has run, the call is expected to reply false instead of moving the task.
        assertEquals(false, activity.call("moveTaskToBackground").value)
    }

    @Test
    fun buildNumberDeviceInfoAndUnknownMethods() {
        val activity = startMainActivity()
        // The build number is expected as the string 223, not as a number.
        assertEquals("223", activity.call("getAppBuildNumber").value)
        val info = activity.call("getDeviceInfo").value as Map<*, *>
        assertEquals(Build.MODEL, info["model"])
        assertEquals("Android ${Build.VERSION.RELEASE}", info["osVersion"])
        // An unknown method reaches Reply.notImplemented, whose text is notImplemented.
        assertEquals("notImplemented", activity.call("noSuchMethod").toString())
    }

    @Test
    fun realtimeStatusGivesMemoryNetworkAndTemperature() {
        val activity = startMainActivity()
        // Total is 8 GiB and available is 2 GiB, so the expected doubles are used 8 - 2 = 6.0 and
        // total 8.0, both in GiB.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 8L shl 30
            availMem = 2L shl 30
        })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Sets capabilities on the active network and returns only networkStatus from a fresh
        // realtime-status call.
        fun networkWith(vararg capabilities: Int): Any? {
            val caps = ShadowNetworkCapabilities.newInstance()
            capabilities.forEach { shadowOf(caps).addCapability(it) }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
            return (activity.call("getDeviceRealtimeStatus").value as Map<*, *>)["networkStatus"]
        }
        // INTERNET alone, no capabilities, and INTERNET plus VALIDATED each give a different
        // label.
        assertEquals("已连接", networkWith(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        assertEquals("未连接", networkWith())
        assertEquals("稳定", networkWith(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        // With the default network marked inactive, the label matches the no-capability case, even
        // though INTERNET and VALIDATED are still set from the last networkWith call.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        // The battery reports temperature in tenths of a degree, so 315 is expected as 31.5.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        val status = activity.call("getDeviceRealtimeStatus").value as Map<*, *>
        // The map must hold exactly these four keys and values.
        assertEquals(mapOf("usedMemoryGb" to 6.0, "totalMemoryGb" to 8.0, "networkStatus" to "未连接", "temperatureC" to 31.5), status)
    }

    @Test
    fun deviceTemperatureComesFromTheBatteryInTenths() {
        val activity = startMainActivity()
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        // This reads the same sticky battery broadcast and answers a double.
        assertEquals(31.5, activity.call("getDeviceTemperature").value)
    }

    @Test
    fun downloadUpdatePackageEnqueuesAndChecksTheCompletedFile() {
        val activity = startMainActivity()
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // A blank url and an ftp url both reply false, and nothing is enqueued for either.
        assertEquals(false, activity.call("downloadUpdatePackage", mapOf("url" to " ")).value)
        assertEquals(false, activity.call("downloadUpdatePackage", mapOf("url" to "ftp://example.com/a.apk")).value)
        assertEquals(0, manager.requestCount)
        assertEquals(true, activity.call("downloadUpdatePackage", mapOf("url" to "https://example.com/a.apk")).value)
        // Enqueuing shows a toast whose exact text is checked.
        assertEquals("更新包已开始下载", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(manager.getRequest(0))
        // The destination file sits in the app's external Downloads directory; the completion
        // handling later checks it and may delete it.
        val file = File(request.destination.path!!)
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.parentFile)
        // The download provider is another app, so the completion receiver must be exported.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }.flags)

        // Broadcasts completion for a download id, then idles the main looper so the registered
        // receiver runs before the next assertion.
        fun complete(id: Long) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Id 0 is the one request enqueued above, fetched with getRequest(0); a failed status
        // gives the failure toast.
        request.status = DownloadManager.STATUS_FAILED
        complete(0)
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // A successful download whose file is not a valid package fails the check, and the file is
        // deleted.
        file.writeText("not an apk")
        complete(0)
        assertEquals("更新包校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
        assertFalse(file.exists())
        val toasts = ShadowToast.shownToastCount()
        // An id that was never enqueued is ignored, so no new toast is shown.
        complete(7)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun openExternalUrlStartsAViewOrRepliesFalse() {
        val activity = startMainActivity()
        // An empty url replies false without starting anything.
        assertEquals(false, activity.call("openExternalUrl", mapOf("url" to "")).value)
        assertEquals(true, activity.call("openExternalUrl", mapOf("url" to "https://example.com/x")).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/x", started.action to started.dataString)
        // From here, Robolectric throws when no activity resolves an intent, and the same url is
        // then expected to reply false.
        shadowOf(app).checkActivities(true)
        assertEquals(false, activity.call("openExternalUrl", mapOf("url" to "https://example.com/x")).value)
    }

    @Test
    fun installedAppsAccessFollowsDenialsAndRationale() {
        val activity = startMainActivity()
        fun state() = (activity.call("getInstalledAppsAccessState").value as Map<*, *>)["status"]
        // While the package manager does not know the permission, access already counts as
        // granted.
        assertEquals("granted", state())
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = permission
            packageName = "android"
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
        assertEquals("needs_system_permission", state())
        // With wait = false the call returns at once, and its reply stays pending until
        // onRequestPermissionsResult.
        val request = activity.call("requestInstalledAppsAccess", wait = false)
        assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // A second request while one is pending errors immediately.
        assertEquals("permission_request_in_progress", activity.call("requestInstalledAppsAccess").errorCode)
        // A denial delivered with request code 4601 answers the pending request, with
        // systemRequestCount 1.
        activity.onRequestPermissionsResult(4601, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, (request.value as Map<*, *>)["systemRequestCount"])
        // After a denial, rationale true still reads needs_system_permission, while rationale
        // false reads blocked.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        assertEquals("needs_system_permission", state())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, false)
        assertEquals("blocked", state())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        // An empty grant array leaves the state blocked, even with rationale true.
        activity.onRequestPermissionsResult(4601, arrayOf(permission), intArrayOf())
        assertEquals("blocked", state())
        shadowOf(app).grantPermissions(permission)
        // Once the permission is granted, the status is granted and systemRequestCount is back to
        // 0.
        activity.onRequestPermissionsResult(4601, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val granted = activity.call("getInstalledAppsAccessState").value as Map<*, *>
        assertEquals("granted" to 0, granted["status"] to granted["systemRequestCount"])

        // openInstalledAppsSettings is expected to open this app's details screen through a
        // package: URI.
        assertEquals(true, activity.call("openInstalledAppsSettings").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", settings.action to settings.dataString)
    }

    @Test
    fun installedAppsListsUserLauncherAppsOnceSortedAndCached() {
        val activity = startMainActivity()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Adds one launcher activity per call; the label comes from nonLocalizedLabel, and flags
        // can mark the app as a system app.
        fun install(packageName: String, label: String, flags: Int = 0) = shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Main"
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label; this.flags = flags }
            }
        })
        install("b.app", "beta")
        install("a.app", "Alpha")
        install("g.app", "gamma")
        // g.app is added twice but must be listed once.
        install("g.app", "gamma")
        // A system app, a blank label and the app's own package are all expected to be left out.
        install("s.app", "system", ApplicationInfo.FLAG_SYSTEM)
        install("e.app", " ")
        install(app.packageName, "self")
        fun names(forceRefresh: Boolean): List<Any?> {
            val apps = activity.call("getInstalledApps", mapOf("forceRefresh" to forceRefresh)).value as List<*>
            // Each icon must be PNG bytes; a PNG signature holds P, N and G at offsets 1 to 3.
            apps.forEach { val icon = (it as Map<*, *>)["icon"] as ByteArray; assertEquals("PNG", String(icon, 1, 3)) }
            return apps.map { (it as Map<*, *>)["packageName"] to it["name"] }
        }
        val listed = listOf("a.app" to "Alpha", "b.app" to "beta", "g.app" to "gamma")
        assertEquals(listed, names(false))
        install("d.app", "delta")
        // Without forceRefresh the first list is cached, so d.app stays absent; forceRefresh
        // rebuilds the list with d.app in sorted place.
        assertEquals(listed, names(false))
        assertEquals(listOf("a.app" to "Alpha", "b.app" to "beta", "d.app" to "delta", "g.app" to "gamma"), names(true))
    }
}

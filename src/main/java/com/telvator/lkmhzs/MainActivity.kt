/*
 * Hosts the Flutter UI and answers calls on one method channel by routing each method name to
 * native handlers for ads, analytics setup, app updates, device status and the installed-apps
 * list. Base plugins are always registered; the extra plugins are added only once stored privacy
 * consent is true, and a flag keeps them from being added twice. An update runs through
 * startUpdateDownload, then a broadcast receiver that checks the download status, then installApk,
 * which checks the archive's package and signatures before opening the installer. downloadId and
 * updateFile carry state between those steps. A permission request keeps its channel result in
 * pendingPermissionResult until onRequestPermissionsResult answers it, and the app list is built
 * on one background thread and cached under a lock.
 */
package com.telvator.lkmhzs

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin

import k1.f_2

import app.InterstitialAdManager
import app.AppStrings
import app.UmengSetup

import o2.i0_2
import p2.bb
import u1.d0_2

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    private val channelName = "fanhua/app_control"
    /**
     * With a single thread, getInstalledApps calls run one after another, so two scans never
     * overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Guards cachedApps. getInstalledApps holds it only for the cache read and the store, not
     * during the package query.
     */
    private val lock = Any()

    private var interstitialAd: InterstitialAdManager? = null
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Id of the most recently enqueued update, or -1 before any. The receiver ignores completions
     * with any other id, so only the latest download can trigger an install.
     */
    private var downloadId: Long = -1L
    /**
     * Target path of the latest download. installApk reads it when the completion arrives, so a
     * newer download replaces the file that will be installed.
     */
    private var updateFile: File? = null
    @Volatile
    private var cachedApps: List<HashMap<String, Any>>? = null
    /**
     * Channel result held open while the system permission dialog is up. At most one is kept, and
     * it is answered and cleared in onRequestPermissionsResult.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    private var extraPluginsRegistered = false
    /**
     * When the device does not define this permission, getInstalledAppsPermissionInfo returns null
     * and the access state reports granted.
     */
    private val installedAppsPermission = "com.android.permission.GET_INSTALLED_APPS"
    private val preferencesName = "FlutterSharedPreferences"
    /**
     * This file name and the "flutter." key prefix are where the Flutter shared_preferences plugin
     * stores values, so this reads the flag the Dart side writes.
     */
    private val privacyConsentKey = "flutter.privacy_consent_agreed"
    private val permissionPreferencesName = "installed_apps_permission"
    private val permissionRequestCountKey = "system_request_count"
    /**
     * Once the stored denial count reaches this value, the state reports blocked and no further
     * system prompt is offered.
     */
    private val permissionPermanentlyBlockedCount = 2
    private val permissionRequestCode = 4601

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerBasePlugins(flutterEngine)
        // Without stored consent, the extra plugins wait until Dart calls
        // prepareUmengAnalyticsInitialization.
        if (isPrivacyConsentGranted()) registerExtraPlugins(flutterEngine)
        refreshTitle()
        // Every branch answers result exactly once, either directly or by passing it to a handler
        // that answers later: the ad manager, the permission request or the background app load.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "prepareUmengAnalyticsInitialization" -> {
                        // Consent is checked again at call time because it may have been granted
                        // after configureFlutterEngine ran.
                        if (!isPrivacyConsentGranted()) {
                            result.error("privacy_not_agreed", "Privacy consent is required before initializing Umeng.", null)
                            return@setMethodCallHandler
                        }
                        registerExtraPlugins(flutterEngine)
                        UmengSetup.prepare(this)
                        result.success(null)
                    }
                    "loadInterstitialAd" -> (interstitialAd ?: InterstitialAdManager(this) { isPrivacyConsentGranted() }.also { interstitialAd = it }).load(
                        call.argument<String>("requestId").orEmpty(),
                        call.argument<String>("codeId").orEmpty(),
                        call.argument<Boolean>("useMediation") ?: true,
                        result
                    )
                    "showInterstitialAd" -> {
                        val ad = interstitialAd
                        // Calling show before any load answers "unavailable" instead of an error.
                        if (ad == null) result.success("unavailable") else ad.show(call.argument<String>("requestId").orEmpty(), result)
                    }
                    "cancelInterstitialAd" -> {
                        interstitialAd?.cancel(call.argument<String>("requestId").orEmpty())
                        result.success(null)
                    }
                    "moveTaskToBackground" -> if (isFinishing || isDestroyed) result.success(false) else
                        try { result.success(moveTaskToBack(true)) } catch (e: Exception) {
                            result.error("move_task_failed", "返回桌面失败，请重试", null)
                        }
                    "getAppBuildNumber" -> result.success("223")
                    "getDeviceInfo" -> result.success(getDeviceInfo())
                    "getDeviceRealtimeStatus" -> result.success(getDeviceRealtimeStatus())
                    "downloadUpdatePackage" -> {
                        val url = call.argument<String>("url")?.trim().orEmpty()
                        // An empty URL answers false. startUpdateDownload also returns false for a
                        // non-http(s) scheme or a missing download directory, and exceptions
                        // become channel errors carrying their message.
                        if (url.isEmpty()) result.success(false) else try { result.success(startUpdateDownload(url)) } catch (e: Exception) {
                            result.error("download_update_failed", e.message, null)
                        }
                    }
                    "openExternalUrl" -> {
                        val url = call.argument<String>("url")?.trim().orEmpty()
                        if (url.isEmpty()) result.success(false) else try {
                            // If no app handles the URL, startActivity throws, and the catch
                            // answers false.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "getDeviceTemperature" -> result.success(readBatteryTemperature())
                    "getInstalledAppsAccessState" -> result.success(getInstalledAppsAccessState())
                    "requestInstalledAppsAccess" -> requestInstalledAppsPermission(result)
                    "openInstalledAppsSettings" -> result.success(openAppSettings())
                    "getInstalledApps" -> loadInstalledApps(call.argument<Boolean>("forceRefresh") == true, result)
                    else -> result.notImplemented()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshTitle()
    }

    override fun onResume() {
        super.onResume()
        refreshTitle()
    }

    override fun onDestroy() {
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver the system does not hold.
        interstitialAd?.destroy()
        interstitialAd = null
        downloadReceiver?.let { runCatching { unregisterReceiver(it) } }
        downloadReceiver = null
        // shutdownNow drops queued app loads, so their channel results are never answered, and it
        // interrupts a running load.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are left to the superclass.
        if (requestCode != permissionRequestCode) return
        // An empty grantResults counts as a denial. Example: count 0, denied, becomes 1. The next
        // state allows a prompt only if the rationale flag is set. A second denial makes 2, which
        // is blocked.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        val preferences = getSharedPreferences(permissionPreferencesName, MODE_PRIVATE)
        if (granted) preferences.edit().putInt(permissionRequestCountKey, 0).apply()
        else preferences.edit().putInt(permissionRequestCountKey, getSystemRequestCount() + 1).apply()
        // The answer is freshly computed state. If access is now granted, computing it also resets
        // the counter.
        pendingPermissionResult?.success(getInstalledAppsAccessState())
        pendingPermissionResult = null
    }

    /**
     * Registered regardless of consent. Because addPlugin swallows failures, one failing plugin
     * does not stop the rest.
     */
    private fun registerBasePlugins(engine: FlutterEngine) {
        addPlugin(engine, JniPlugin())
        addPlugin(engine, JniFlutterPlugin())
        addPlugin(engine, i0_2())
        addPlugin(engine, d0_2())
        addPlugin(engine, bb())
    }

    // Plugins that may only be registered once privacy consent has been given
    private fun registerExtraPlugins(engine: FlutterEngine) {
        // Guards against the channel call adding the same plugins a second time after
        // configureFlutterEngine already did.
        if (extraPluginsRegistered) return
        addPlugin(engine, f_2())
        addPlugin(engine, r1.a_2())
        addPlugin(engine, s1.a_2())
        addPlugin(engine, UmengCommonSdkPlugin())
        extraPluginsRegistered = true
    }

    private fun addPlugin(engine: FlutterEngine, plugin: FlutterPlugin) {
        // A plugin that throws while attaching is skipped silently, and registration goes on.
        try { engine.plugins.add(plugin) } catch (e: Exception) { }
    }

    /**
     * A missing key counts as no consent.
     */
    private fun isPrivacyConsentGranted(): Boolean = getSharedPreferences(preferencesName, MODE_PRIVATE)
        .getBoolean(privacyConsentKey, false)

    /**
     * The title is applied now, after the next frame post, and again at 500 ms and 1500 ms. A
     * title set by other code within that window is therefore overwritten again.
     */
    private fun refreshTitle() {
        applyAppTitle()
        window.decorView.post { applyAppTitle() }
        window.decorView.postDelayed({ applyAppTitle() }, 500)
        window.decorView.postDelayed({ applyAppTitle() }, 1500)
    }

    private fun applyAppTitle() {
        // A blank string resource falls back to the fixed label.
        val appTitle = getString(AppStrings.title).trim().ifEmpty { "LK美化助手" }
        setTitle(appTitle)
        // TaskDescription also sets the label shown for this task in the recents screen.
        setTaskDescription(ActivityManager.TaskDescription(appTitle))
    }

    private fun startUpdateDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) return false
        // This is the app-specific external downloads directory. It is null when external storage
        // is unavailable, which gives false.
        val root = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!root.exists()) root.mkdirs()
        // The timestamp gives each download a new file. Older files are not removed here.
        updateFile = File(root, "fanhua_update_${System.currentTimeMillis()}.apk")
        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(updateFile!!))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // Overwriting downloadId means an earlier unfinished download's completion no longer
        // matches and is ignored.
        downloadId = manager.enqueue(request)
        // The receiver is registered at most once, reused for later downloads, and removed in
        // onDestroy.
        registerDownloadReceiver()
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    private fun registerDownloadReceiver() {
        if (downloadReceiver != null) return
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // The completion broadcast can arrive for downloads this code did not start, so
                // only the stored id is acted on.
                if (id != downloadId) return
                // A cancelled download has no row left to query, so it also takes the failure
                // toast.
                if (isDownloadSuccessful(id)) installApk() else Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // On Android 13+ the receiver is registered as exported, since the download broadcast
        // comes from the download provider, a separate app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        else registerReceiver(downloadReceiver, filter)
    }

    private fun isDownloadSuccessful(id: Long): Boolean {
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // use closes the cursor on every return path.
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            // A missing status column gives index -1, which counts as not successful.
            return column >= 0 && cursor.getInt(column) == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    private fun installApk() {
        // Checks run in order: the file exists, its signature matches, install permission is held,
        // then the installer opens. Each failure returns early.
        val file = updateFile ?: return
        if (!file.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isSignedUpdateForThisApp(file)) {
            // The rejected archive is deleted so it cannot be installed later. A failure to delete
            // is ignored.
            runCatching { file.delete() }
            Toast.makeText(this, "更新包校验失败，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }
        // canRequestPackageInstalls exists from API 26, so older versions skip this check. Here
        // the flow stops after opening the setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Toast.makeText(this, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            startActivity(settings)
            return
        }
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's directory, and that exception would escape from the receiver.
        val uri = FileProvider.getUriForFile(this, "com.telvator.lkmhzs.update.fileprovider", file)
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without the read grant, the installer could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    // The update package must be this app, signed with the same certificates as the installed build
    @Suppress("DEPRECATION")
    private fun isSignedUpdateForThisApp(file: File): Boolean = try {
        // Comparing sets ignores the order of signatures. An empty installed set fails, and so
        // does any exception, such as an unparseable archive. Example: same package name with a
        // different certificate gives false.
        val archive = packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
        val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        val expected = installed.signatures?.toSet()
        archive != null && archive.packageName == packageName &&
            !expected.isNullOrEmpty() && expected == archive.signatures?.toSet()
    } catch (e: Exception) { false }

    /**
     * The permission counts as available only when the system defines it with dangerous
     * protection. Otherwise no prompt applies and the state is granted with
     * vendorPermissionAvailable false.
     */
    private fun getInstalledAppsAccessState(): Map<String, Any> {
        val permissionInfo = getInstalledAppsPermissionInfo()
        val vendorPermissionAvailable = permissionInfo != null && isDangerousProtection(permissionInfo.protectionLevel)
        val vendorPermissionGranted = vendorPermissionAvailable &&
            ContextCompat.checkSelfPermission(this, installedAppsPermission) == PackageManager.PERMISSION_GRANTED
        if (vendorPermissionAvailable && !vendorPermissionGranted) {
            val requestCount = getSystemRequestCount()
            // Count 0 allows a prompt, since the rationale flag is false before the first ask.
            // Count 1 allows one only while the rationale flag is true. Count 1 with the flag
            // false, or count 2, gives blocked.
            val canRequest = requestCount < permissionPermanentlyBlockedCount &&
                (requestCount == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this, installedAppsPermission))
            return buildPermissionStatus(if (canRequest) "needs_system_permission" else "blocked", canRequest, true, false)
        }
        // Reached when access is granted or not applicable. Resetting here means a later
        // revocation starts again from zero prompts.
        resetSystemRequestCount()
        return buildPermissionStatus("granted", false, vendorPermissionAvailable, vendorPermissionGranted)
    }

    private fun requestInstalledAppsPermission(result: MethodChannel.Result) {
        val current = getInstalledAppsAccessState()
        // Both early returns answer immediately with the current state and show no dialog.
        if (current["status"] == "granted") return result.success(current)
        if (current["canRequest"] != true) return result.success(current)
        // A second request while one is pending gets an error, and the first stays pending.
        if (pendingPermissionResult != null) return result.error("permission_request_in_progress", "An installed apps permission request is already in progress.", null)
        pendingPermissionResult = result
        try {
            // Asynchronous: the outcome arrives in onRequestPermissionsResult, which answers the
            // stored result.
            ActivityCompat.requestPermissions(this, arrayOf(installedAppsPermission), permissionRequestCode)
        } catch (e: Exception) {
            // If the request itself throws, the pending slot is cleared and the caller is told
            // blocked.
            pendingPermissionResult = null
            result.success(buildPermissionStatus("blocked", false, true, false))
        }
    }

    /**
     * systemRequestCount is read from preferences when the map is built, so right after a reset it
     * reports 0.
     */
    private fun buildPermissionStatus(status: String, canRequest: Boolean, vendorPermissionAvailable: Boolean, vendorPermissionGranted: Boolean): Map<String, Any> = mapOf(
        "status" to status,
        "canRequest" to canRequest,
        "vendorPermissionAvailable" to vendorPermissionAvailable,
        "vendorPermissionGranted" to vendorPermissionGranted,
        "systemRequestCount" to getSystemRequestCount()
    )

    private fun getInstalledAppsPermissionInfo(): PermissionInfo? = try {
        // Only NameNotFoundException maps to null, meaning the device does not define the
        // permission. Other exceptions propagate.
        packageManager.getPermissionInfo(installedAppsPermission, 0)
    } catch (e: PackageManager.NameNotFoundException) { null }

    private fun isDangerousProtection(protectionLevel: Int): Boolean =
        (protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS

    private fun getSystemRequestCount(): Int = getSharedPreferences(permissionPreferencesName, MODE_PRIVATE)
        .getInt(permissionRequestCountKey, 0)

    private fun resetSystemRequestCount() {
        getSharedPreferences(permissionPreferencesName, MODE_PRIVATE).edit().putInt(permissionRequestCountKey, 0).apply()
    }

    private fun openAppSettings(): Boolean = try {
        // Answers false when no activity handles the settings intent.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        true
    } catch (e: Exception) { false }

    /**
     * osVersion uses the release name, or the SDK number if RELEASE is null. connectionType is a
     * fixed label.
     */
    private fun getDeviceInfo(): Map<String, Any> = mapOf(
        "model" to Build.MODEL,
        "osVersion" to "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
        "connectionType" to "本机设备"
    )

    private fun getDeviceRealtimeStatus(): Map<String, Any> {
        val memoryInfo = ActivityManager.MemoryInfo()
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        // Binary gigabytes. Example: totalMem 8589934592 and availMem 3221225472 give total 8.0
        // and used 5.0.
        val bytesPerGb = 1024.0 * 1024.0 * 1024.0
        val totalMemoryGb = memoryInfo.totalMem / bytesPerGb
        val usedMemoryGb = (memoryInfo.totalMem - memoryInfo.availMem) / bytesPerGb

        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        // A validated network takes the first label and internet capability alone takes the
        // second. No active network, or no capabilities for it, takes the third.
        val networkStatus = when {
            networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true -> "稳定"
            networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true -> "已连接"
            else -> "未连接"
        }

        return buildMap {
            put("usedMemoryGb", usedMemoryGb)
            put("totalMemoryGb", totalMemoryGb)
            put("networkStatus", networkStatus)
            // The key is left out, not set to null, because the map holds non-null values.
            readBatteryTemperature()?.let { put("temperatureC", it) }
        }
    }

    private fun readBatteryTemperature(): Double? {
        // With a null receiver this only returns the sticky battery intent and registers nothing.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The extra is in tenths of a degree, for example 312 becomes 31.2. Int.MIN_VALUE marks a
        // missing extra.
        intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)?.let { value ->
            if (value != Int.MIN_VALUE) return value / 10.0
        }

        // Fall back to the first plausible reading among the thermal zones
        return File("/sys/class/thermal").listFiles()?.asSequence()
            ?.filter { it.name.startsWith("thermal_zone") }
            ?.mapNotNull { zone -> runCatching {
                // Unreadable or non-numeric zones are skipped. Values above 1000 are read as
                // millidegrees, so 45000 becomes 45.0. The first value in 0..100, in listFiles
                // order, wins, and the result is null if none does.
                File(zone, "temp").readText().trim().toDoubleOrNull()
            }.getOrNull()?.let { temperature ->
                if (temperature > 1_000) temperature / 1_000 else temperature
            } }
            ?.firstOrNull { it in 0.0..100.0 }
    }

    private fun loadInstalledApps(forceRefresh: Boolean, result: MethodChannel.Result) {
        // The work runs off the main thread, and both answers are posted back with runOnUiThread
        // because channel results are answered on the main thread.
        executor.execute {
            try { val apps = getInstalledApps(forceRefresh); runOnUiThread { result.success(apps) } }
            catch (e: Exception) { runOnUiThread { result.error("installed_apps_load_failed", e.message ?: "读取应用列表失败", null) } }
        }
    }

    private fun getInstalledApps(forceRefresh: Boolean): List<HashMap<String, Any>> {
        // A cached list is returned even if apps were installed or removed since it was built.
        if (!forceRefresh) synchronized(lock) { cachedApps?.let { return it } }
        val manager = packageManager
        // Only apps with a launcher activity are listed.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = manager.queryIntentActivities(intent, 0).asSequence()
            .mapNotNull { it.activityInfo?.applicationInfo }
            .filter { it.packageName != packageName && it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
            .distinctBy { it.packageName }
            .mapNotNull { info -> toAppInfoMap(manager, info) }
            .sortedWith { a, b -> compareValues((a["name"] as String).lowercase(Locale.getDefault()), (b["name"] as String).lowercase(Locale.getDefault())) }
            .toList()
        synchronized(lock) { cachedApps = apps }
        return apps
    }

    private fun toAppInfoMap(manager: PackageManager, info: ApplicationInfo): HashMap<String, Any>? {
        // A blank label drops the app from the list.
        val name = info.loadLabel(manager)?.toString()?.trim().orEmpty()
        if (name.isEmpty()) return null
        return hashMapOf<String, Any>(
            "packageName" to info.packageName,
            "name" to name,
            "icon" to (drawableToPngBytes(info.loadIcon(manager), 96) ?: ByteArray(0))
        )
    }

    private fun drawableToPngBytes(drawable: Drawable, targetSize: Int): ByteArray? = try {
        // Example: 192x192 becomes 96, 48x72 becomes 72, and a drawable reporting -1 becomes 1.
        val size = drawable.intrinsicWidth.coerceAtLeast(drawable.intrinsicHeight).coerceAtLeast(1).coerceAtMost(targetSize)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Non-square icons are stretched to fill the square.
        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)
        ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            // Recycling is done once compress has written the bytes into the stream, so
            // toByteArray still returns them. Any exception in this method returns null.
            bitmap.recycle()
            stream.toByteArray()
        }
    } catch (e: Exception) { null }
}

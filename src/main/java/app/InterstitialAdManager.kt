package app

import android.app.Activity
import ads.InterstitialAd
import ads.InterstitialAds
import io.flutter.plugin.common.MethodChannel

/**
 * Loads and shows interstitial ads for the Flutter side, one per requestId. Every Result it is
 * given is answered exactly once.
 */
class InterstitialAdManager(private val activity: Activity, private val consentGranted: () -> Boolean) {
    private val loading = HashMap<String, MethodChannel.Result>()
    private val ads = HashMap<String, InterstitialAd>()

    fun load(requestId: String, codeId: String, useMediation: Boolean, result: MethodChannel.Result) {
        if (!consentGranted()) return result.error("privacy_not_agreed", "Privacy consent is required before loading ads.", null)
        if (codeId.isBlank()) return result.error("invalid_code_id", "codeId is required.", null)
        // A new load under the same requestId replaces what was there.
        cancel(requestId)
        loading[requestId] = result
        InterstitialAds.load(activity, codeId, useMediation) { ad, error ->
            // Cancelled or replaced meanwhile: that load was already answered.
            if (loading[requestId] !== result) return@load
            loading.remove(requestId)
            if (ad == null) result.error("ad_load_failed", error, null)
            else { ads[requestId] = ad; result.success(true) }
        }
    }

    fun show(requestId: String, result: MethodChannel.Result) {
        val ad = ads.remove(requestId) ?: return result.success("unavailable")
        ad.show(activity) { ad.destroy(); result.success("closed") }
    }

    fun cancel(requestId: String) {
        loading.remove(requestId)?.success(false)
        ads.remove(requestId)?.destroy()
    }

    fun destroy() {
        (loading.keys + ads.keys).forEach(::cancel)
    }
}

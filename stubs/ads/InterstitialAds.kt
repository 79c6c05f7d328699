// Stand-in for the interstitial ad service's SDK (ads are not rebuilt here): it answers on the main
// thread, as such a service does, and serves a plain interstitial that shows nothing and closes.
package ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

object InterstitialAds {
    fun load(activity: Activity, codeId: String, useMediation: Boolean, callback: (InterstitialAd?, String?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (activity.isFinishing || activity.isDestroyed) callback(null, "activity is gone")
            else callback(InterstitialAd(), null)
        }
    }
}

class InterstitialAd {
    /** Shows nothing and closes at once. */
    fun show(activity: Activity, onClosed: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onClosed)
    }

    /** Nothing is held, so nothing is freed. */
    fun destroy() {}
}

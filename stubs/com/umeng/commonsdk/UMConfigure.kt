// Stand-in for the Umeng analytics SDK's pre-initialisation (analytics is not rebuilt here): it
// only keeps the context it was pre-initialised with.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    @Volatile
    var context: Context? = null
        private set

    fun preInit(context: Context) {
        this.context = context
    }
}

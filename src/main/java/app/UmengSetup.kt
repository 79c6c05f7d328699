package app

import android.content.Context
import com.umeng.commonsdk.UMConfigure

object UmengSetup {
    /** Pre-initialises Umeng's SDK; called only after privacy consent. */
    fun prepare(context: Context) {
        UMConfigure.preInit(context.applicationContext)
    }
}

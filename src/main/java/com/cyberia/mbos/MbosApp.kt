package com.cyberia.mbos

import android.app.Application
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.ThemeManager

class MbosApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        CrashLog.install(this)
        ThemeManager.applyNightMode(this)
    }
}

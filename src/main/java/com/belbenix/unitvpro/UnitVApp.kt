/*
 * Application class that builds the shared networking objects once and exposes them through a
 * static instance. onCreate sets instance, reloads PanelRuntimeConfig, then builds DnsManager,
 * NetworkManager and DataRepository in that order, because each constructor takes the objects made
 * before it. A lifecycle callback reruns the license check whenever an activity is created,
 * started or resumed, and also applies the immersive UI helper on resume.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.app.Application
import android.os.Bundle

class UnitVApp : Application() {

    companion object {
        /**
         * Assigned only in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: UnitVApp
            private set
    }

    lateinit var repository: DataRepository
    lateinit var dnsManager: DnsManager
    lateinit var networkManager: NetworkManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        PanelRuntimeConfig.reload(this)

        dnsManager = DnsManager(this)
        networkManager = NetworkManager(this, dnsManager)
        repository = DataRepository(networkManager, dnsManager)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                RuntimeLicenseGuard.check(activity)
            }
            override fun onActivityStarted(activity: Activity) {
                RuntimeLicenseGuard.check(activity)
            }
            override fun onActivityResumed(activity: Activity) {
                ImmersiveUiHelper.apply(activity)
                RuntimeLicenseGuard.check(activity)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}

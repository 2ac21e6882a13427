package com.belbenix.unitvpro

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun splashStopsAtTheIntegrityCheck() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Erro de integridade do aplicativo.", splash.findViewById<TextView>(R.id.tv_splash_status).text.toString())
    }
}

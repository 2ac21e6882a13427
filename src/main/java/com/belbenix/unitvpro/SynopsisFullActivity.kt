/*
 * Shows a title, meta line and synopsis received as intent extras on a full screen, with a back
 * button that closes it.
 */
package com.belbenix.unitvpro

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SynopsisFullActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_synopsis_full)

        // Missing extras become empty strings, so each TextView shows blank text instead of
        // receiving null.
        val title    = intent.getStringExtra("TITLE") ?: ""
        val meta     = intent.getStringExtra("META") ?: ""
        val synopsis = intent.getStringExtra("SYNOPSIS") ?: ""

        findViewById<TextView>(R.id.tv_full_title).text    = title
        findViewById<TextView>(R.id.tv_full_meta).text     = meta
        findViewById<TextView>(R.id.tv_full_synopsis).text = synopsis

        // finish() closes this screen and returns to the activity that launched it.
        findViewById<TextView>(R.id.btn_back_synopsis).setOnClickListener { finish() }
    }
}

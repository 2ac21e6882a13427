package com.belbenix.unitvpro

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Grid of every kids movie, picked as the Kids tab picks them. */
class KidsCategoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!RuntimeLicenseGuard.check(this)) return
        setupScreen()
    }

    /** Everything after the license check; onCreate returns before it when the check fails. */
    private fun setupScreen() {
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_kids_category)
        BrandingHelper.applyWallpaper(this, findViewById<ImageView>(R.id.iv_wallpaper_bg))
        findViewById<View>(R.id.btn_back_kids).setOnClickListener { finish() }
        val rvKids = findViewById<RecyclerView>(R.id.rv_kids_movies)
        rvKids.layoutManager = GridLayoutManager(this, 5)
        rvKids.adapter = MovieGridAdapter(CategoryNameUtils.selectKidsVodMovies(DataHolder.allMovies, DataHolder.vodCategories))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}

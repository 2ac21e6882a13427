/*
 * Shows one movie's details screen: it reads the movie from the launching intent, draws title and
 * poster at once, then fills rating, year, genre and synopsis from a get_vod_info request. Server
 * address and credentials come from shared preferences in onCreate and must be loaded before
 * readIntentAndRender, because the stream URL and the request are built from them. Favorite, watch
 * and synopsis taps act on the current* fields that readIntentAndRender sets. A horizontal row of
 * up to 15 suggestions is built from DataHolder.allMovies, and tapping one opens another instance
 * of this same screen.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MovieDetailsActivity : AppCompatActivity() {

    private lateinit var ivBg: ImageView
    private lateinit var ivPoster: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnWatch: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var rvSuggested: RecyclerView
    private lateinit var loadingView: View

    /**
     * Taken from the application singleton when the activity object is constructed, before
     * onCreate runs.
     */
    private val repository = UnitVApp.instance.repository

    /**
     * -1 means no id arrived in the intent; fetchMovieDetails and openPlayer both skip any id of
     * zero or below.
     */
    private var currentStreamId: Int = -1
    private var currentStreamUrl: String = ""
    private var currentDns: String = ""
    private var currentUser: String = ""
    private var currentPass: String = ""
    private var currentContainer: String = "mp4"
    private var currentCategoryId: String = ""
    private var currentTitle: String = ""
    private var currentIcon: String? = null
    private var isFavorite: Boolean = false
    private var isKidsContent: Boolean = false
    /**
     * Stays empty until a details request succeeds, which keeps the synopsis tap inert until then.
     */
    private var fullSynopsis: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails, onCreate stops here: no layout is set, no views are bound and
        // nothing is loaded.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_details)

        BrandingHelper.applyLogo(this, findViewById(R.id.iv_details_logo))

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        currentDns = (prefs.getString("DNS", "") ?: "").trimEnd('/')
        currentUser = prefs.getString("USER", "") ?: ""
        currentPass = prefs.getString("PASS", "") ?: ""

        initUi()
        readIntentAndRender()
    }

    private fun initUi() {
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        ivPoster = findViewById(R.id.iv_poster)
        tvTitle = findViewById(R.id.tv_title)
        tvMeta = findViewById(R.id.tv_meta)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnWatch = findViewById(R.id.btn_watch)
        btnFavorite = findViewById(R.id.btn_favorite)
        rvSuggested = findViewById(R.id.rv_suggested)
        loadingView = findViewById(R.id.details_loading)

        rvSuggested.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSuggested.setHasFixedSize(true)
        rvSuggested.itemAnimator = null

        findViewById<View>(R.id.btn_details_back).setOnClickListener { finish() }
        btnWatch.setOnClickListener { openPlayer() }
        // The local flag and button are flipped before the stored toggle and are not read back
        // from HistoryManager afterwards.
        btnFavorite.setOnClickListener {
            isFavorite = !isFavorite
            updateFavoriteUi()
            HistoryManager.toggleFavorite(
                this,
                HistoryItem(currentStreamId, currentTitle, currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId)
            )
            Toast.makeText(this, if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        }

        // Posted so the focus request runs after the first layout pass and a remote's D-pad starts
        // on Watch.
        btnWatch.post { btnWatch.requestFocus() }

        // Once a fetch succeeds, normalizeSynopsis never returns blank, so the tap opens the
        // full-text screen even when it only holds the fallback message.
        tvSynopsis.setOnClickListener {
            if (fullSynopsis.isBlank()) return@setOnClickListener
            val intent = Intent(this, SynopsisFullActivity::class.java)
            intent.putExtra("TITLE", currentTitle)
            intent.putExtra("META", tvMeta.text.toString())
            intent.putExtra("SYNOPSIS", fullSynopsis)
            startActivity(intent)
        }
    }

    private fun readIntentAndRender() {
        currentStreamId = intent.getIntExtra("STREAM_ID", -1)
        currentTitle = intent.getStringExtra("MOVIE_NAME") ?: ""
        currentIcon = intent.getStringExtra("STREAM_ICON")
        // A missing or blank extension both fall back to "mp4".
        currentContainer = intent.getStringExtra("CONTAINER")?.ifBlank { "mp4" } ?: "mp4"
        currentCategoryId = intent.getStringExtra("CATEGORY_ID") ?: ""
        currentStreamUrl = "$currentDns/movie/$currentUser/$currentPass/$currentStreamId.$currentContainer"
        isKidsContent = isKidsCategory(currentCategoryId)

        // Read before updateFavoriteUi so the button shows the stored state when the screen opens.
        isFavorite = HistoryManager.isFavorite(this, currentStreamId, ContentType.VOD)
        updateFavoriteUi()

        bindImmediateContent(currentTitle, currentIcon)
        // Every opening of this screen records a history entry, including openings from the
        // suggestion row.
        HistoryManager.addToHistory(
            this,
            HistoryItem(currentStreamId, currentTitle, currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId)
        )
        bindSuggestedMovies()
        fetchMovieDetails()
    }

    private fun bindImmediateContent(name: String, icon: String?) {
        tvTitle.text = name
        tvTitle.isSelected = true
        // Placeholder texts stay on screen if the request fails to return usable info.
        tvMeta.text = "Carregando informações..."
        tvSynopsis.text = "Sinopse indisponível no momento."
        loadingView.visibility = View.VISIBLE

        // Poster and background both load the same icon; the 0.25 thumbnail shows a quarter-size
        // image first.
        Glide.with(this).load(icon).diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.25f).centerCrop().into(ivPoster)
        Glide.with(this).load(icon).diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.25f).centerCrop().into(ivBg)
    }

    private fun bindSuggestedMovies() {
        val movies = DataHolder.allMovies
        if (movies.isEmpty()) {
            rvSuggested.adapter = SuggestedAdapter(emptyList())
            return
        }

        // Kids titles are only paired with other kids categories; otherwise a blank current
        // category accepts every category.
        val sameCategory = movies
            .asSequence()
            .filter { it.streamId != currentStreamId }
            .filter { !it.name.isNullOrBlank() }
            .filter {
                if (isKidsContent) {
                    isKidsCategory(it.categoryId.orEmpty())
                } else {
                    currentCategoryId.isBlank() || it.categoryId == currentCategoryId
                }
            }
            .filter { !isAdultContent(it.name, it.categoryId) }
            .take(15)
            .toList()

        // Too few matches in the same category: top up with other titles not already listed
        val finalList = if (sameCategory.size >= 10) {
            sameCategory
        } else {
            val seen = HashSet<Int>(sameCategory.map { it.streamId })
            val complement = movies
                .asSequence()
                .filter { it.streamId != currentStreamId && seen.add(it.streamId) }
                .filter { !it.name.isNullOrBlank() }
                .filter { !isAdultContent(it.name, it.categoryId) }
                .take(15 - sameCategory.size)
                .toList()

            sameCategory + complement
        }

        rvSuggested.adapter = SuggestedAdapter(finalList.take(15))
    }

    private fun fetchMovieDetails() {
        // Without a valid id no request is made and the placeholders stay up.
        if (currentStreamId <= 0) {
            loadingView.visibility = View.GONE
            return
        }

        repository.getXtreamApi(currentDns).getVodInfo(currentUser, currentPass, "get_vod_info", currentStreamId)
            .enqueue(object : Callback<VodInfoResponse> {
                // On Android, Retrofit runs this callback on the main thread, so views can be
                // touched here.
                override fun onResponse(call: Call<VodInfoResponse>, response: Response<VodInfoResponse>) {
                    // The spinner is hidden on every outcome, including unsuccessful responses and
                    // a null body.
                    loadingView.visibility = View.GONE
                    if (!response.isSuccessful) return
                    val info = response.body()?.info ?: return

                    val year = info.releaseDate?.takeIf { it.isNotBlank() } ?: "N/A"
                    val rating = info.rating?.takeIf { it.isNotBlank() } ?: "0.0"
                    val genre = info.genre?.takeIf { it.isNotBlank() } ?: "Filme"
                    // Example: "7.5", "2020", "Drama" gives "7.5 • 2020 • Drama"; with all three
                    // empty it shows "0.0 • N/A • Filme".
                    tvMeta.text = "$rating • $year • $genre"

                    fullSynopsis = normalizeSynopsis(info.plot)
                    tvSynopsis.text = fullSynopsis
                }

                override fun onFailure(call: Call<VodInfoResponse>, t: Throwable) {
                    loadingView.visibility = View.GONE
                    tvMeta.text = "Informações indisponíveis"
                }
            })
    }

    /**
     * CRLF is replaced before lone CR, otherwise each CRLF would turn into two newlines. Example:
     * "a\r\n\r\n\r\nb" becomes "a\n\n\nb", then "a\n\nb". Null, empty or whitespace-only input
     * returns the fallback message, so the result is never blank.
     */
    private fun normalizeSynopsis(raw: String?): String {
        // A "\r\n" pair and a lone carriage return each become one newline. Runs of three or
        // more are then folded to one blank line.
        val clean = raw
            ?.replace("\r\n", "\n")
            ?.replace("\r", "\n")
            ?.replace(Regex("\n{3,}"), "\n\n")
            ?.trim()
            .orEmpty()
        return if (clean.isBlank()) "Sem sinopse disponível." else clean
    }

    private fun openPlayer() {
        if (currentStreamId <= 0 || currentStreamUrl.isBlank()) return
        // Resume position stored under this movie's VOD key; it is passed to the player as
        // START_POSITION.
        val startMs = PlaybackProgressStore.getMs(this, PlaybackProgressStore.vodKey(currentStreamId))
        Intent(this, PlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", currentStreamUrl)
            putExtra("START_POSITION", startMs)
            putExtra("VOD_STREAM_ID", currentStreamId)
            putExtra("TITLE", currentTitle)
            putExtra("POSTER", currentIcon)
            putExtra("CONTENT_TYPE", "movie")
            startActivity(this)
        }
    }

    /**
     * Label and the left star drawable always change together, driven only by isFavorite.
     */
    private fun updateFavoriteUi() {
        btnFavorite.text = if (isFavorite) "Favoritado" else "Favoritar"
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(
            if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off,
            0,
            0,
            0
        )
    }

    /**
     * A title matches when it contains any keyword in any case, e.g. "xxx" inside a longer name.
     * Otherwise the category id is looked up in both VOD and series categories, and an unknown or
     * null id counts as not adult.
     */
    private fun isAdultContent(name: String?, categoryId: String?): Boolean {
        val safeName = name.orEmpty()
        val keywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico", "Erótico")
        if (keywords.any { safeName.contains(it, ignoreCase = true) }) return true

        if (categoryId != null) {
            val allCats = DataHolder.vodCategories + DataHolder.seriesCategories
            val cat = allCats.find { it.categoryId == categoryId }
            return cat != null && CategoryNameUtils.isAdultCategoryName(cat.categoryName)
        }
        return false
    }

    /**
     * Only VOD categories are searched; a category whose name passes both the kids and adult
     * checks is not treated as kids.
     */
    private fun isKidsCategory(categoryId: String?): Boolean {
        if (categoryId.isNullOrBlank()) return false
        val cat = DataHolder.vodCategories.find { it.categoryId == categoryId } ?: return false
        return CategoryNameUtils.isKidsVodCategoryName(cat.categoryName) &&
            !CategoryNameUtils.isAdultCategoryName(cat.categoryName)
    }

    /**
     * Inner class so the click handler can start activities from this activity's context.
     */
    inner class SuggestedAdapter(
        private val list: List<VodStream>
    ) : RecyclerView.Adapter<SuggestedAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val root: CardView = v.findViewById(R.id.card_root)
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            Glide.with(holder.itemView.context)
                .load(item.streamIcon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.25f)
                .centerCrop()
                .into(holder.iv)

            // Gaining focus scales the card to 106% over 120 ms and selects the name so it can
            // scroll; losing focus undoes both.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
                holder.root.animate()
                    .scaleX(if (hasFocus) 1.06f else 1f)
                    .scaleY(if (hasFocus) 1.06f else 1f)
                    .setDuration(120)
                    .start()
            }

            // Pushes a new details screen onto the back stack rather than reusing this one, so
            // Back returns to the previous movie.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@MovieDetailsActivity, MovieDetailsActivity::class.java)
                intent.putExtra("STREAM_ID", item.streamId)
                intent.putExtra("MOVIE_NAME", item.name)
                intent.putExtra("STREAM_ICON", item.streamIcon)
                intent.putExtra("CONTAINER", item.containerExtension)
                intent.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(intent)
            }
        }

        override fun getItemCount(): Int = list.size
    }

    /**
     * Immersive mode is applied again whenever the window regains focus, for example after
     * returning from the player or closing a dialog.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}

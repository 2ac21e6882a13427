/*
 * Matches category names and titles from Xtream or M3U lists against keyword lists, ignoring case,
 * leading decoration symbols, invisible characters and punctuation. Every keyword check goes
 * through normalizeForMatch on both sides and then a plain substring test, so a keyword also
 * matches longer words that contain it. The adult, kids, anime, broad-genre and novela checks are
 * built on that test. selectKidsVodMovies combines them to fill a kids queue in three fallback
 * tiers: kids categories, then title hints, then everything not in an adult category.
 */
package com.belbenix.unitvpro

import java.util.Locale

/**
 * Helpers para filtrar/ocultar categorias por palavra-chave em nomes que podem
 * trazer caracteres decorativos, espaços ou símbolos (ex: Xtream com "> Adulto").
 */
object CategoryNameUtils {

    /**
     * Any run of characters that is neither a Unicode letter nor a digit; normalizeForMatch turns
     * each run into one space.
     */
    private val nonLetterDigit = Regex("[^\\p{L}\\p{N}]+")
    /**
     * Invisible characters that would otherwise sit between symbols and letters and block the
     * trimming steps.
     */
    private val stripInvisible = Regex("[\\uFEFF\\u200B-\\u200D\\u2060]+")
    /** Iniciais típicos de listas no Xtream / M3U (>, ▶, ➤, etc.). */
    private val leadingCategoryDecor = Regex(
        "^([\\s>›▶➤\\uFF1E\\u25B6\\u25BA]|\\u00BB)+",
    )

    /**
     * Matched by substring after normalization, so "Adulto" already covers "Adultos"; both forms
     * are still listed.
     */
    private val ADULT_CATEGORY_KEYWORDS: List<String> = listOf(
        "Adulto",
        "Adultos",
        "XXX",
        "Onlyfans",
        "Erotico",
        "Erótico",
    )

    val KIDS_VOD_CATEGORY_KEYWORDS: List<String> = listOf(
        "INFANTIL",
        "INFANTIS",
        "KIDS",
        "KIDZ",
        "CHILDREN",
        "CHILD",
        "ANIMAÇÃO",
        "ANIMACAO",
        "ANIMATION",
        "DESENHO",
        "CARTOON",
        "CRIANÇA",
        "CRIANCA",
        "FAMILIA",
        "FAMÍLIA",
        "FAMILY",
        "PEQUENOS",
        "BABY",
        "BEBÊ",
        "BEBE",
    )

    /**
     * Compared directly against raw movie titles with ignoreCase, without normalizeForMatch, so
     * multi-word hints such as "bob esponja" need the exact spacing.
     */
    private val KIDS_TITLE_HINTS = listOf(
        "desenho",
        "animacao",
        "animação",
        "infantil",
        "kids",
        "criança",
        "crianca",
        "cartoon",
        "pixar",
        "snoopy",
        "patrulha",
        "turma",
        "bob esponja",
        "disney",
    )

    /**
     * After normalization the variants with ">" or "," reduce to "animes" or "anime", so they
     * match the same names as the plain forms.
     */
    val ANIME_SERIES_CATEGORY_KEYWORDS: List<String> = listOf(
        "> ANIMES",
        "> ANIMES,",
        "> ANIME",
        "> Animes",
        "> Anime",
        "ANIMES",
        "ANIME",
        "Animes",
        "Anime",
        "Crunchyroll",
    )

    val BROAD_SERIES_SHOWCASE_KEYWORDS: List<String> = listOf(
        "drama",
        "suspense",
        "ação",
        "acao",
        "action",
        "aventura",
        "adventure",
        "ficção",
        "ficcao",
        "novela",
        "serie",
        "series",
        "série",
        "temporada",
    )

    /**
     * Remove prefixos como ` > `, `>> `, `▶ ` no início.
     */
    private fun stripLeadingCategoryDecorations(s: String): String {
        var t = s.trimStart()
        // The pattern is greedy, so one pass usually removes the whole prefix; the loop stops as
        // soon as a pass changes nothing and never runs more than 12 times.
        repeat(12) {
            // Return from inside repeat leaves the whole function, because repeat is inline.
            if (t.isEmpty()) return t
            val next = leadingCategoryDecor.replaceFirst(t, "").trimStart()
            if (next == t) return t
            t = next
        }
        return t
    }

    /**
     * Rótulo para mostrar ao utilizador: letras/dígitos Unicode a partir do primeiro até ao último carácter, sem espaços iniciais/finais.
     */
    fun displayCategoryLabel(raw: String): String {
        if (raw.isBlank()) return raw
        val t = raw.trim().removePrefix("\uFEFF")
        val cleaned = stripInvisible.replace(t, "")
        // If stripping removes everything, the span is taken from the cleaned text instead; for
        // example "> Séries 4K !" becomes "Séries 4K".
        val core = extractLetterDigitSpan(stripLeadingCategoryDecorations(cleaned).ifEmpty { cleaned })
        // A name with no letters or digits falls back to the text without its leading decorations,
        // so the label is never emptied by extraction alone.
        return if (core.isEmpty()) stripLeadingCategoryDecorations(cleaned).trim() else core
    }

    /** Primeiro ao último grupo alfanumérico (Unicode); elimina ambos os lados não alfanuméricos. */
    private fun extractLetterDigitSpan(s: String): String {
        if (s.isEmpty()) return ""
        var start = -1
        var i = 0
        // Walks by code point so characters outside the BMP are tested whole and never split into
        // surrogate halves.
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) {
                start = i
                break
            }
            i += Character.charCount(cp)
        }
        if (start < 0) return ""
        var end = s.length
        var j = s.length
        // Scans backwards from the end; end is set just after the last letter or digit, so "**
        // Filmes 4K !!" gives "Filmes 4K".
        while (j > 0) {
            val cp = s.codePointBefore(j)
            val cLen = Character.charCount(cp)
            j -= cLen
            if (Character.isLetterOrDigit(cp)) {
                end = j + cLen
                break
            }
        }
        return if (end <= start) "" else s.substring(start, end)
    }

    /** Remove símbolos (>, ›) e espaços extra; mantém letras/dígitos Unicode para "Adulto" bater "> Adulto". */
    fun normalizeForMatch(name: String): String {
        // Blank input gives "", which categoryContainsKeyword treats as a needle that never
        // matches.
        if (name.isBlank()) return ""
        val t = name.trim().removePrefix("\uFEFF")
        val cleaned = stripInvisible.replace(t, "")
        val unDeco = stripLeadingCategoryDecorations(cleaned)
        val span = extractLetterDigitSpan(unDeco.ifEmpty { cleaned })
        // Example: "> Infantil - 2024" gives span "Infantil - 2024", then "infantil 2024" after
        // lowercasing and collapsing non-alphanumerics into single spaces.
        val forTokenize = if (span.isNotEmpty()) span else unDeco.ifEmpty { cleaned }
        return forTokenize
            .lowercase(Locale.getDefault())
            .replace(nonLetterDigit, " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    fun categoryContainsKeyword(categoryName: String, keyword: String): Boolean {
        val hay = normalizeForMatch(categoryName)
        val needle = normalizeForMatch(keyword)
        if (needle.isEmpty()) return false
        // Substring test, so needle "kids" matches "kids zone" and also any longer word that
        // contains it.
        return hay.contains(needle)
    }

    fun categoryContainsAnyKeyword(categoryName: String, keywords: Iterable<String>): Boolean =
        keywords.any { categoryContainsKeyword(categoryName, it) }

    fun isAdultCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, ADULT_CATEGORY_KEYWORDS)

    fun isKidsVodCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, KIDS_VOD_CATEGORY_KEYWORDS)

    /**
     * Escolhe filmes VOD para a fila infantil: categorias infantis primeiro; senão, títulos;
     * senão todo o catálogo com categoria, menos categorias adultas, em ordem aleatória.
     */
    fun selectKidsVodMovies(
        allMovies: List<VodStream>,
        vodCategories: List<Category>,
        adultPredicate: (String) -> Boolean = { isAdultCategoryName(it) },
    ): List<VodStream> {
        // Adult categories are dropped even when they also carry a kids keyword.
        val kidsIds = vodCategories
            .filter { cat -> !adultPredicate(cat.categoryName) && isKidsVodCategoryName(cat.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        val fromCategories = allMovies.filter { m ->
            val cid = m.categoryId
            cid != null && cid in kidsIds
        }
        // Category matches win outright and keep catalogue order; distinctBy keeps the first
        // stream for each streamId.
        if (fromCategories.isNotEmpty()) return fromCategories.distinctBy { it.streamId }

        val fromTitles = allMovies.filter { m ->
            val catName = categoryNameOf(vodCategories, m)
            // A movie whose category is unknown gets "", which the default predicate does not
            // treat as adult.
            !adultPredicate(catName) && KIDS_TITLE_HINTS.any { hint -> m.name?.contains(hint, ignoreCase = true) == true }
        }
        if (fromTitles.isNotEmpty()) return fromTitles.distinctBy { it.streamId }

        val restrictedIds = vodCategories
            .filter { adultPredicate(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        // Movies without a categoryId are left out of this last tier.
        val others = allMovies.filter { m ->
            val cid = m.categoryId
            cid != null && cid !in restrictedIds
        }
        // Only this fallback tier is shuffled; the two earlier tiers keep their order.
        return others.distinctBy { it.streamId }.shuffled()
    }

    /**
     * Returns "" when no category has the movie's id or the movie has no id.
     */
    private fun categoryNameOf(vodCategories: List<Category>, movie: VodStream): String =
        vodCategories.firstOrNull { it.categoryId == movie.categoryId }?.categoryName.orEmpty()

    /**
     * Ids are trimmed to match the trimmed id that isAnimeSeriesStream compares.
     */
    fun animeSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { cat -> categoryContainsAnyKeyword(cat.categoryName, ANIME_SERIES_CATEGORY_KEYWORDS) }
            .map { it.categoryId.trim() }
            .toSet()

    /**
     * Checks run in order: category id, then the stream's own category name, then its title; the
     * first hit returns true.
     */
    fun isAnimeSeriesStream(s: SeriesStream, animeCategoryIds: Set<String>): Boolean {
        val cid = s.categoryId?.trim()?.takeIf { it.isNotEmpty() }
        if (cid != null && cid in animeCategoryIds) return true
        val cname = s.categoryName
        if (!cname.isNullOrBlank() && categoryContainsAnyKeyword(cname, ANIME_SERIES_CATEGORY_KEYWORDS)) return true
        val title = s.name
        if (!title.isNullOrBlank() && categoryContainsAnyKeyword(title, ANIME_SERIES_CATEGORY_KEYWORDS)) return true
        return false
    }

    /** `true` quando o texto contém algum género amplo típico de vitrine de séries. */
    fun matchesBroadShowcaseTopic(text: String?): Boolean =
        !text.isNullOrBlank() && categoryContainsAnyKeyword(text, BROAD_SERIES_SHOWCASE_KEYWORDS)

    /** Primeira categoria em [categories] cujo nome contém uma das palavras-chave, testadas por ordem. */
    fun findSeriesCategoryByKeywords(
        categories: List<Category>,
        keywords: Iterable<String>,
    ): Category? =
        keywords.firstNotNullOfOrNull { kw ->
            categories.firstOrNull { categoryContainsKeyword(it.categoryName, kw) }
        }

    /** Nome de categoria contém a palavra "novela". */
    fun categoryNameLooksLikeNovela(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val h = normalizeForMatch(name)
        // Compares after normalization, so "> NOVELAS" also matches.
        return h.contains("novela")
    }

    /** IDs de categorias de série cujo nome “parece” coletânea de novelas. */
    fun novelaSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { categoryNameLooksLikeNovela(it.categoryName) }
            .map { it.categoryId.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
}

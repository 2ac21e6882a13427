/*
 * Holds process-wide mutable state: panel appearance and feature settings, login and expiry-notice
 * options, and the live, movie and series catalogs with their categories. applyConfig copies a
 * ConfigResponse into the settings fields and then raises isPanelConfigLoaded. clearStreamingData
 * empties only the six catalog lists and lowers isDataLoaded, leaving every settings field as it
 * was.
 */
package com.belbenix.unitvpro

// Singleton para armazenar os dados
object DataHolder {
    // --- APARÊNCIA E CONFIGURAÇÕES ---
    var appName: String? = null
    var appLogoUrl: String? = null
    var appBackgroundUrl: String? = null // Fundo do App
    var loginBackgroundUrl: String? = null
    var splashBackgroundUrl: String? = null
    var focusColor: String? = null
    var supportWhatsapp: String? = null
    var eventsUrl: String? = null
    var newsBannerUrl: String? = null
    var newsSections: NewsSections? = null

    // --- CONTROLE E CONFIGS ADICIONAIS ---
    var maintenance: MaintenanceInfo? = null
    var tabsVisibility: TabsVisibility? = null
    var mainButtons: MainButtons? = null
    var globalNotice: GlobalNotice? = null
    var globalMessage: String? = null

    // --- DADOS STREAMING ---
    var liveCategories: List<Category> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()
    var vodCategories: List<Category> = emptyList()
    var allMovies: List<VodStream> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var allSeries: List<SeriesStream> = emptyList()

    // --- ESTADO DE LOGIN ---
    var loginType: String = "USER"
    var expiryNoticeEnabled: Boolean = true
    var expiryNoticeDays: Int = 3
    var expiryNoticeMessage: String? = null
    var expiryNoticeShowQr: Boolean = true
    var purchaseKey: String? = null
    var purchaseKeyValidationEnabled: Boolean = false

    // --- FLAGS DE ESTADO ---
    var isDataLoaded = false
    var isPanelConfigLoaded = false
    var purchaseKeyLoaded = false
    // --------------------------------------------------------------------------


    fun clearStreamingData() {
        liveCategories = emptyList()
        liveStreams = emptyList()
        vodCategories = emptyList()
        allMovies = emptyList()
        seriesCategories = emptyList()
        allSeries = emptyList()
        isDataLoaded = false
    }

    /**
     * Two groups of fields are handled differently. appName, appLogoUrl, loginType, tabsVisibility
     * and mainButtons change only when the config supplies a usable value, and otherwise keep
     * their previous one. The rest are replaced outright, so a missing or blank entry clears them
     * to null or to the default.
     */
    fun applyConfig(config: ConfigResponse) {
        config.app_name?.takeIf { it.isNotBlank() }?.let { appName = it }
        config.app_logo?.takeIf { it.isNotBlank() }?.let { appLogoUrl = it }
        appBackgroundUrl = config.app_background?.takeIf { it.isNotBlank() }
        val genericLoginBg = config.login_background?.takeIf { it.isNotBlank() }
        // Splash falls back to the login background: a blank splash_background with
        // login_background "bg.png" sets both fields to "bg.png".
        val resolvedSplashBg =
            config.splash_background?.takeIf { it.isNotBlank() } ?: genericLoginBg
        loginBackgroundUrl = genericLoginBg
        splashBackgroundUrl = resolvedSplashBg
        // Uppercased and then trimmed before the check, so " mac " becomes "MAC", while "TV"
        // leaves loginType unchanged.
        config.login_type
            ?.uppercase()
            ?.trim()
            ?.takeIf { it == "MAC" || it == "USER" }
            ?.let { loginType = it }
        focusColor = config.focus_color?.takeIf { it.isNotBlank() }
        supportWhatsapp = config.support_whatsapp
        eventsUrl = config.events_url
        newsBannerUrl = config.news_banner_url
        globalNotice = config.global_notice
        // The notice's own message wins over messageGlobal; if both are null or blank, the field
        // becomes null.
        globalMessage =
            config.global_notice?.message?.takeIf { it.isNotBlank() }
                ?: config.messageGlobal?.takeIf { it.isNotBlank() }
        maintenance = config.maintenance
        config.tabs_visibility?.let { tabsVisibility = it }
        config.main_buttons?.let { mainButtons = it }
        newsSections = config.novidades_banners ?: config.news_sections
        // A missing flag counts as enabled, and only exactly 1 enables it, so 2 gives false.
        expiryNoticeEnabled = (config.expiry_notice_enabled ?: 1) == 1
        // Missing days default to 3 and are clamped to 0..30, so 45 becomes 30 and -2 becomes 0.
        expiryNoticeDays = (config.expiry_notice_days ?: 3).coerceIn(0, 30)
        expiryNoticeMessage = config.expiry_notice_message
        expiryNoticeShowQr = (config.expiry_notice_show_qr ?: 1) == 1
        isPanelConfigLoaded = true
    }
}

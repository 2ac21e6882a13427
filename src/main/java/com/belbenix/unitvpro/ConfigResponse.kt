/*
 * Maps the remote configuration JSON into one immutable object read through Gson. Every property
 * has a default, so Kotlin gives the class a no-argument constructor and keys missing from the
 * payload keep null, or 0 for ts. Nested blocks such as notice, maintenance, tabs, buttons and
 * news parse into their own types, and two keys share the NewsSections shape.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * The alternate names on the message and expiry fields let Gson accept any of those keys when
 * reading, while writing uses only the primary name. If one payload carries several of them, the
 * last one read wins.
 */
data class ConfigResponse(
    val dns: List<String>? = null,
    val status: String? = null,
    val ts: Long = 0L,
    val app_name: String? = null,
    val app_logo: String? = null,
    val app_background: String? = null,
    val login_background: String? = null,
    val splash_background: String? = null,
    val login_type: String? = null,
    val support_whatsapp: String? = null,
    val events_url: String? = null,
    val news_banner_url: String? = null,
    val focus_color: String? = null,
    @SerializedName(value = "message_global", alternate = [
        "global_message", "messageGlobal", "alert", "alerta", "mensagem", "mensagem_global", "aviso", "notice"
    ])
    val messageGlobal: String? = null,
    val global_notice: GlobalNotice? = null,
    val maintenance: MaintenanceInfo? = null,
    val tabs_visibility: TabsVisibility? = null,
    val main_buttons: MainButtons? = null,
    val news_sections: NewsSections? = null,
    val novidades_banners: NewsSections? = null,
    @SerializedName(value = "expiry_notice_enabled", alternate = [
        "expiry_enabled", "vencimento_enabled", "vencimento_ativo", "show_expiry_notice", "enable_expiry_notice"
    ])
    val expiry_notice_enabled: Int? = null,
    @SerializedName(value = "expiry_notice_days", alternate = [
        "expiry_days", "vencimento_dias", "dias_vencimento", "days_before_expiry", "notice_days"
    ])
    val expiry_notice_days: Int? = null,
    @SerializedName(value = "expiry_notice_message", alternate = [
        "expiry_message", "vencimento_message", "mensagem_vencimento", "expiry_notice_text", "notice_message"
    ])
    val expiry_notice_message: String? = null,
    @SerializedName(value = "expiry_notice_show_qr", alternate = [
        "expiry_show_qr", "show_qr", "show_qrcode", "vencimento_qr", "vencimento_show_qr", "qr_enabled"
    ])
    val expiry_notice_show_qr: Int? = null
)

/*
 * Login reply model; both parts are nullable, so check each before use.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo? = null
)

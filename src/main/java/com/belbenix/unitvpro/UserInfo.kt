/*
 * Maps user account fields from JSON by name, with each value kept as a nullable String.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("username") val username: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("exp_date") val expDate: String?,
    @SerializedName("expiration") val expiration: String?,
    @SerializedName("is_trial") val isTrial: String?
)

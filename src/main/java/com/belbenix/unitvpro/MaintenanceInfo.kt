/*
 * Maintenance settings where isActive holds only when enabled equals 1.
 */
package com.belbenix.unitvpro

data class MaintenanceInfo(val enabled: Int = 0, val message: String? = null, val image: String? = null, val download_url: String? = null) {
    val isActive: Boolean get() = enabled == 1
}

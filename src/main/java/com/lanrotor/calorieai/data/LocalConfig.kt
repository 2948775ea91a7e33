/*
 * Holds the server URL and session cookie. It counts as connected only when both are non-blank.
 */
package com.lanrotor.calorieai.data

data class LocalConfig(
    val serverUrl: String = "",
    val sessionCookie: String = ""
) {
    val isConnected: Boolean get() = serverUrl.isNotBlank() && sessionCookie.isNotBlank()
}

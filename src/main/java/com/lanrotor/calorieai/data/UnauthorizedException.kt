package com.lanrotor.calorieai.data

/**
 * Thrown for HTTP 401: the server no longer accepts the session cookie.
 */
class UnauthorizedException : IllegalStateException("Session expired. Connect again.")

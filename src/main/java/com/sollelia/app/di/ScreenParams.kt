/*
 * String keys that name the per-screen scopes, kept together so every user refers to identical
 * values.
 */
package com.sollelia.app.di

object ScreenParams {
    const val MAIN_SCOPE = "main_scope"
    const val FACE_SCAN_SCOPE = "face_scan_scope"
    const val SCAN_STATUS_SCOPE = "scan_status_scope"
    const val QR_SCANNER_SCOPE = "qr_scanner_scope"
    const val AUTHENTICATE_SCOPE = "authenticate_scope"
    const val SCANNER_SCOPE = "scanner_scope"
}

/*
 * Holds one parsed server reply or local failure: normalized status, confidence, message, and the
 * raw lock result and response text behind them.
 */
package com.dalratix.androiddiagnostic.diagnostic

data class DiagnosticResult(
    val ok: Boolean,
    val status: String,
    val confidence: Int,
    val message: String,
    val carrierProfile: String,
    val simState: String,
    val methodUsed: String,
    val rawLockResult: String,
    val rawResponse: String
)

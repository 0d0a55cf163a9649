/*
 * Closed set of startup phases: idle, guest login with a reason, or failed verification with an
 * attempt count.
 */
package app.viewmodel

sealed interface StartupPhase {
    data object Idle : StartupPhase
    data class GuestLogin(val reason: String) : StartupPhase
    data class VerificationFailed(val attempts: Int, val reason: String) : StartupPhase
}

/*
 * Drives startup state for the app: it initializes the stores, fetches the FCM token with backoff,
 * and binds that token to the session once an access token exists. The init block starts two
 * coroutines: runStartup publishes the fetched token into _fcmToken, and watchSession collects it,
 * binding at most once per view model through tokenBound. Human-verification failures, guest login
 * and the startup gate each replace uiState with a fresh MainUiState whose phase is
 * VerificationFailed or GuestLogin.
 */
package app.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.session.FcmTokenBinder
import app.session.FcmTokenHolder
import app.session.FcmTokenSaver
import app.session.SessionStore
import app.session.VerificationStatus
import app.store.AppStores
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainViewModel(application: Application) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Counts failures reported to onHumanVerificationFailed and is never reset here, so from the
     * third call on every failure falls back to guest login.
     */
    private var verificationAttempts = 0

    /**
     * Set before the bind call starts, so a later token emission cannot start a second bind even
     * if the first one throws.
     */
    private var tokenBound = false

    /**
     * Empty means no token yet; watchSession ignores it, and fetchFcmTokenWithRetry returns it
     * when every attempt fails.
     */
    private val _fcmToken = MutableStateFlow("")

    init {
        viewModelScope.launch {
            runStartup(application)
        }

        // StateFlow hands the latest value to a new collector, so the token is seen whichever of
        // the two coroutines runs first.
        viewModelScope.launch {
            watchSession()
        }
    }

    private suspend fun runStartup(application: Application) {
        AppStores.init(application)
        _fcmToken.value = fetchFcmTokenWithRetry(5)
    }

    private suspend fun watchSession() {
        _fcmToken.collect { token ->
            if (token.isEmpty() || tokenBound) return@collect
            // Without an access token the token is only logged; a StateFlow re-emits only a
            // changed value, so this collector does not retry the same token.
            if (SessionStore.accessToken().isNullOrEmpty()) {
                logSkipAttributionReports("fcm_token")
                logSkipIdentifierBinds("fcm_token")
            } else {
                tokenBound = true
                bindFcmToken(token)
            }
        }
    }

    private suspend fun bindFcmToken(token: String) {
        try {
            FcmTokenBinder.bind(token)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("MainViewModel", "failed to bind FCM token ${e.message}")
        }
    }

    /**
     * Tries up to maxRetry times with a doubling wait capped at 16000 ms; with maxRetry 5 the
     * waits are 1000, 2000, 4000 and 8000 ms, and none follows the last attempt.
     */
    private suspend fun fetchFcmTokenWithRetry(maxRetry: Int): String {
        var delayMs = 1000L
        repeat(maxRetry) { retryIndex ->
            try {
                Log.d("MainViewModel", "Fetching FCM Token... Attempt: ${retryIndex + 1}")
                val token = FirebaseMessaging.getInstance().token.await()
                if (!token.isNullOrEmpty()) {
                    Log.i("MainViewModel", "FCM Token fetched successfully: $token")
                    // The token is cached in FcmTokenHolder and saved on that holder's ioScope, so
                    // persisting does not delay the return.
                    FcmTokenHolder.fcmToken = token
                    FcmTokenHolder.ioScope.launch {
                        FcmTokenSaver.save(token)
                    }
                    return token
                } else {
                    Log.w("MainViewModel", "FCM Token is null or empty")
                }
            } catch (e: Exception) {
                Log.w("MainViewModel", "Get token failed on attempt ${retryIndex + 1}: ${e.message}")
            }

            if (retryIndex < maxRetry - 1) {
                Log.d("MainViewModel", "Waiting ${delayMs}ms before next retry...")
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(16000)
            }
        }
        Log.e("MainViewModel", "Failed to get FCM Token after $maxRetry attempts")
        return ""
    }

    private fun describeSessionState(): String {
        val hasAccessToken = !SessionStore.accessToken().isNullOrEmpty()
        // Reads the secure store only when SessionStore.freshToken is null; isLogout likewise
        // reads preferences only when logoutFlag is null.
        val hasFreshToken = !(SessionStore.freshToken ?: run {
            AppStores.secureStore.getString("fresh_token", null)
        }).isNullOrEmpty()
        val isLogout = SessionStore.logoutFlag ?: AppStores.store.prefs.getBoolean("UserStore_isLogout", false)

        return "sessionConfirmed=false " +
            "hasAccessToken=$hasAccessToken " +
            "hasFreshToken=$hasFreshToken " +
            "isLogout=$isLogout"
    }

    private fun logSkipAttributionReports(trigger: String) {
        Log.i("MainViewModel", "skip attribution reports: ${describeSessionState()} trigger=$trigger")
    }

    private fun logSkipIdentifierBinds(trigger: String) {
        Log.i("MainViewModel", "skip identifier binds: ${describeSessionState()} trigger=$trigger")
    }

    fun onHumanVerificationFailed(reason: String) {
        SessionStore.verificationStatus = VerificationStatus.Unknown
        verificationAttempts += 1
        Log.w("MainViewModel", "human verification failed: $reason attempt=$verificationAttempts")
        val normalizedReason = reason.lowercase(Locale.US)
        val siteKeyMissing = normalizedReason.contains("human_verification_missing_site_key")
        val turnstile400020 = normalizedReason.contains("human_verification_turnstile_error_400020")
        // Configuration errors and too many failed attempts release to guest login
        val shouldFallback = siteKeyMissing || turnstile400020 || verificationAttempts >= 3
        if (shouldFallback) {
            // Keeps at most 80 chars, turns anything but letters, digits, '_' and '-' into '_',
            // then trims outer underscores; "Turnstile error: 400020!" becomes
            // "Turnstile_error__400020".
            val safeReason = reason
                .take(80)
                .map { ch ->
                    when {
                        ch.isLetterOrDigit() -> ch
                        ch == '_' || ch == '-' -> ch
                        else -> '_'
                    }
                }
                .joinToString("")
                .trim('_')
            // A reason that trims to blank, such as "!!", yields
            // "human_verification_fallback_unknown".
            val fallbackReason = "human_verification_fallback_${safeReason.ifBlank { "unknown" }}"
            Log.w(
                "MainViewModel",
                "human verification fallback release reason=$reason attempt=$verificationAttempts max=3"
            )
            _uiState.update { MainUiState(phase = StartupPhase.GuestLogin(reason = fallbackReason)) }
            return
        }
        _uiState.update {
            MainUiState(
                phase = StartupPhase.VerificationFailed(
                    attempts = verificationAttempts,
                    reason = reason
                )
            )
        }
    }

    fun startGuestLogin() {
        Log.i("MainViewModel", "start guest login: reset native session confirmation ${describeSessionState()}")
        _uiState.update { MainUiState(phase = StartupPhase.GuestLogin(reason = "fission")) }
    }

    fun releaseStartupGate(reason: String) {
        _uiState.update {
            // Only the Idle phase is released; any other phase is returned unchanged, so later or
            // repeated calls do nothing.
            if (it.phase !is StartupPhase.Idle) return@update it
            Log.w("MainViewModel", "release startup checking gate: $reason")
            MainUiState(phase = StartupPhase.GuestLogin(reason = reason))
        }
    }
}

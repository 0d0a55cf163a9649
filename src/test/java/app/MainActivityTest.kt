/*
 * Robolectric tests for MainActivity against a local HTTP backend bound to a free port for each
 * test instance. Each start call initializes AppStores, points api_base_url at the backend, writes
 * the given access token and builds a new activity, so each call gets its own view model. The
 * tests cover push-token binding, turning verification failures into guest login, releasing the
 * startup gate, and the delayed reveal of the WebView.
 */
package app

import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.backend.BackendStandIn
import app.store.AppStores
import app.viewmodel.MainViewModel
import app.viewmodel.StartupPhase.GuestLogin
import app.viewmodel.StartupPhase.VerificationFailed
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Port 0 lets the OS pick a free port, and url reads back the port that was actually bound.
     */
    private val backend = BackendStandIn(0)

    @After
    fun stopBackend() = backend.stop()

    private fun start(accessToken: String? = null): MainActivity {
        AppStores.init(RuntimeEnvironment.getApplication())
        AppStores.store.prefs.edit().putString("api_base_url", backend.url).commit()
        // Putting null removes the key, so the default start leaves no access token stored.
        AppStores.secureStore.edit().putString("access_token", accessToken).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Advances Robolectric's main-looper clock and runs the tasks that come due within ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private val MainViewModel.phase get() = uiState.value.phase

    @Test
    fun startupBindsPushTokenToSignedInSession() {
        start()
        // With no access token nothing should reach the backend, and the sleep gives any stray
        // bind time to arrive.
        Thread.sleep(300)
        assertEquals(0, backend.received.size)
        start("access-1")
        // Polls up to 500 times at 10 ms, about five seconds in all, for the bind to land.
        repeat(500) { if (backend.received.isEmpty()) Thread.sleep(10) }
        val token = FirebaseMessaging.getInstance().token.result
        // The backend records the body and then the Authorization header, so this checks the token
        // and the Bearer header together.
        assertEquals(listOf("$token Bearer access-1"), backend.received)
        assertEquals(token, AppStores.store.prefs.getString("fcm_token", null))
    }

    @Test
    fun verificationFailuresFallBackToGuestLogin() {
        val viewModel = start().viewModel
        for (attempt in 1..2) {
            // The first two failures stay VerificationFailed, with attempts rising from 1 to 2.
            viewModel.onHumanVerificationFailed("Bad key!")
            assertEquals(VerificationFailed(attempt, "Bad key!"), viewModel.phase)
        }
        viewModel.onHumanVerificationFailed("Bad key!")
        // The third failure becomes guest login with the reason turned into a tag: "Bad key!"
        // gives Bad_key.
        assertEquals(GuestLogin("human_verification_fallback_Bad_key"), viewModel.phase)
        // For a fresh view model, these reasons fall back on the very first failure.
        for (reason in listOf("HUMAN_VERIFICATION_MISSING_SITE_KEY", "Human_Verification_Turnstile_Error_400020")) {
            val fresh = start().viewModel
            fresh.onHumanVerificationFailed(reason)
            assertEquals(GuestLogin("human_verification_fallback_$reason"), fresh.phase)
        }
        val blank = start().viewModel
        repeat(3) { blank.onHumanVerificationFailed("?!") }
        // A reason with no usable characters, such as "?!", yields the unknown tag after three
        // failures.
        assertEquals(GuestLogin("human_verification_fallback_unknown"), blank.phase)
    }

    @Test
    fun startGuestLoginGivesFission() {
        val viewModel = start().viewModel
        viewModel.startGuestLogin()
        assertEquals(GuestLogin("fission"), viewModel.phase)
    }

    @Test
    fun startupGateReleasesOnlyIdle() {
        val viewModel = start().viewModel
        viewModel.releaseStartupGate("timeout")
        // From Idle, releasing the gate moves to GuestLogin with the given reason.
        assertEquals(GuestLogin("timeout"), viewModel.phase)
        viewModel.onHumanVerificationFailed("Bad key!")
        viewModel.releaseStartupGate("timeout")
        // Once another phase is set, a later release leaves it unchanged.
        assertEquals(VerificationFailed(1, "Bad key!"), viewModel.phase)
    }

    @Test
    fun pageShows800msAfterCommitVisibleUnlessReplaced() {
        val activity = start()
        val old = activity.content.webView
        val client = shadowOf(old).webViewClient
        // Commits the old view, swaps a new view in as content, then commits again. Only the view
        // held as current should become visible.
        client.onPageCommitVisible(old, "")
        val current = WebView(activity).apply { visibility = View.INVISIBLE }
        activity.content.webView = current
        client.onPageCommitVisible(current, "")
        // At 799 ms nothing is shown yet, and one more ms crosses the 800 ms threshold.
        idle(799)
        assertEquals(View.INVISIBLE, current.visibility)
        idle(1)
        assertEquals(View.VISIBLE, current.visibility)
        assertEquals(View.INVISIBLE, old.visibility)
    }
}

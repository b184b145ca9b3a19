/*
 * Robolectric UI tests build on this shared base. Before every test it installs a synchronous
 * WorkManager, publishes version 20 on the stub server, turns its offline mode off, and empties
 * the geo preferences, the cards snapshot and the cached merchants. The helpers then drive
 * MainActivity's native host by what the user sees. They read visible text depth-first, tap by
 * label, type into fields found by hint, fake WebView requests and query unique work. waitFor lets
 * threads started by the app post their results back to the main looper.
 */
package ru.wellerex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.wellerex.app.geo.GeoDatabase
import ru.wellerex.app.geo.Snapshot
import ru.wellerex.app.geo.cookieHeader
import ru.wellerex.app.geo.geoStore
import ru.wellerex.app.geo.httpPost
import ru.wellerex.app.nativeui.authCall
import ru.wellerex.stubs.ApiServer
import java.time.Duration
import java.util.UUID

/** Shared set-up: the app.example replacement, WorkManager as the app's provider would give it, a clean geo store. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val ctx: Context = RuntimeEnvironment.getApplication()
    val server: ApiServer = ApiServer.start()

    /**
     * SynchronousExecutor runs enqueued work on the calling thread, so a work's state can be read
     * right after it is enqueued.
     */
    fun initWork() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    @Before fun base() {
        initWork()
        // Version 20 is the one ShellTest S9 treats as not newer, so no update dialog appears
        // unless a test publishes another.
        server.publish(20)
        // GeoTest turns offline mode on, so every test resets it here.
        server.offline = false
        runBlocking {
            ctx.geoStore.edit { it.clear() }
            // Overwrites the cards snapshot with an empty object, so cards cached by an earlier
            // test never reach the next one.
            GeoDatabase.get(ctx).snapshots().put(Snapshot("cards", "{}", 0, 0.0, 0.0))
            GeoDatabase.get(ctx).snapshots().clearMerchants()
        }
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; the default of 0
     * runs only tasks that are already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets background threads answer, running the main looper until [done]. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // 200 rounds with a 25 ms sleep give roughly five seconds before the test fails.
        repeat(200) { idle(); if (done()) return; Thread.sleep(25) }
        fail("timed out waiting for $what")
    }

    /**
     * A null link starts the activity the way the launcher does, and a link starts it as a VIEW
     * intent; setup() takes it through creation to a resumed, visible state.
     */
    fun launch(link: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()

    /** Registers a new user on the server (the session cookie goes to the WebView's cookie store), with the given products. */
    fun signUp(vararg products: Pair<String, String>): String {
        // A random address keeps repeated sign-ups in one run from colliding on the shared stub
        // server.
        val email = UUID.randomUUID().toString() + "@test.example"
        authCall("https://app.example/api/auth/register", JSONObject().put("email", email).put("password", "pw").put("name", "Тест"))
        // Each bank-to-product pair becomes one card, posted with the session cookie that
        // registration just stored.
        products.forEach { (bank, product) ->
            httpPost("https://app.example/api/cards", JSONObject().put("bankId", bank).put("productId", product).toString(), cookieHeader())
        }
        return email
    }

    /**
     * EditText is tested before TextView because it is a TextView too, so typed values and hints
     * never show up as screen text; hidden subtrees are skipped entirely.
     */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen(a: MainActivity) = texts(a.findViewById(R.id.nativeHost))

    /**
     * The first visible text under the native host serves as the screen title.
     */
    fun title(a: MainActivity) = screen(a).firstOrNull()

    /** Taps the view showing [text], or its first clickable ancestor. */
    fun tap(root: View, text: String) {
        var v: View? = find(root) { it is TextView && it !is EditText && it.text.toString() == text } ?: error("no '$text' in ${texts(root)}")
        // Climbs to the nearest ancestor with a click listener; if there is none, v ends up null
        // and the !! below throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        // Runs whatever the click posted, so the next screen is already built when tap returns.
        idle()
    }

    fun tap(a: MainActivity, text: String) = tap(a.findViewById<View>(R.id.nativeHost), text)

    /**
     * With no field carrying that hint, find returns null and the cast throws.
     */
    fun type(a: MainActivity, hint: String, value: String) =
        (find(a.findViewById(R.id.nativeHost)) { it is EditText && it.hint == hint } as EditText).setText(value)

    /**
     * Pre-order depth-first search that can match the root itself and returns the first hit in
     * child order.
     */
    fun find(v: View, match: (View) -> Boolean): View? =
        if (match(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    fun web(a: MainActivity): WebView = a.findViewById(R.id.web)

    /**
     * The request is always a GET made with a gesture; main chooses between a main-frame request
     * and a subresource one, which is what the error tests tell apart.
     */
    fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * get() blocks on the future, which returns at once with the synchronous executor.
     */
    fun works(name: String): List<WorkInfo> = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()
}

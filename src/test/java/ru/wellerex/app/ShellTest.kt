/*
 * Robolectric tests cover MainActivity as a WebView shell. The areas are launch and splash, deep
 * links, link routing, pull-to-refresh, offline handling, the file chooser, renderer crashes and
 * blank pages, the JavaScript bridge, update offers and back navigation. Most tests launch on a
 * deep link so the web page is in front rather than the native start screen. They drive the
 * WebView's clients, listeners and bridges through Robolectric shadows, and advance the main
 * looper clock with idle(ms) to fire delayed tasks.
 */
package ru.wellerex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.JavaScriptReplyProxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import ru.wellerex.app.geo.GeoOnboardingActivity
import ru.wellerex.app.geo.GeoSettings
import ru.wellerex.stubs.ApiServer

class ShellTest : AppTest() {
    /**
     * A deep link, so each test starts on a web page with the native host hidden.
     */
    private val link = "https://app.example/history"

    @Test fun `S1 launch shows the native start screen over the loading WebView, purges once, drops the splash`() {
        val a = launch().get()
        // A plain launch shows the native start screen while the WebView loads the site root
        // behind it.
        assertEquals("Paywise", title(a))
        assertEquals("https://app.example/", web(a).url)
        // The first launch records the published version 20 and clears the WebView cache; a later
        // launch with the same version does not clear it again.
        assertEquals(20, ctx.getSharedPreferences("wellerex", 0).getInt("purged_at", 0))
        assertTrue(shadowOf(web(a)).wasClearCacheCalled())
        val b = launch(link).get()
        assertFalse(shadowOf(web(b)).wasClearCacheCalled())
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.splash).visibility)
        // The splash stays until 1200 ms of looper time have passed.
        idle(1200)
        assertEquals(View.GONE, b.findViewById<View>(R.id.splash).visibility)
        val reveal = shadowOf(web(b)).lastEvaluatedJavascript
        // The reveal script must look up the same element id it assigns, so it finds the element
        // it inserted.
        assertEquals(Regex("getElementById\\('([^']+)'").find(reveal)!!.groupValues[1], Regex("s.id='([^']+)'").find(reveal)!!.groupValues[1])
    }

    @Test fun `S2 deep links open cold and warm, outside links fall back or are ignored`() {
        val c = launch("$link?m=1")
        assertEquals("$link?m=1", web(c.get()).url)
        // A cold deep link loads in the WebView, and the native screens stay hidden.
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.nativeHost).visibility)
        // A warm in-app link arrives through newIntent and replaces the page.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/cards/7"))); idle()
        assertEquals("https://app.example/cards/7", web(c.get()).url)
        // A link to another host is ignored on a warm activity, while a cold one falls back to the
        // site root.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x"))); idle()
        assertEquals("https://app.example/cards/7", web(c.get()).url)
        assertEquals("https://app.example/", web(launch("https://evil.example/x").get()).url)
    }

    @Test fun `S3 inside links stay in the WebView, others and downloads go to another app`() {
        val a = launch(link).get()
        val client = shadowOf(web(a)).webViewClient
        // The same host, a subdomain and a relative path are not overridden, so they stay in the
        // WebView.
        for (u in listOf("https://app.example/a", "https://shop.app.example/b", "/relative")) {
            assertFalse(u, client.shouldOverrideUrlLoading(web(a), request(u)))
        }
        // myapp.example ends with "app.example" but is still sent out, so the host check is not a
        // plain suffix match; tel: links also go to another app.
        for (u in listOf("https://other.example/", "https://myapp.example/", "tel:123")) {
            assertTrue(u, client.shouldOverrideUrlLoading(web(a), request(u)))
            assertEquals(u, shadowOf(a).nextStartedActivity.dataString)
        }
        // A download goes out as a VIEW intent even when it comes from the app's own host.
        shadowOf(web(a)).downloadListener.onDownloadStart("https://app.example/f.pdf", "", "", "application/pdf", 1)
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app.example/f.pdf", out.action to out.dataString)
    }

    @Test fun `S4 pull to refresh only while the page reports the top`() {
        val a = launch(link).get()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val bridge = shadowOf(web(a)).getJavascriptInterface("WellerexScroll")
        // The bridge's top method is called by reflection because its class is not visible to the
        // test.
        val top = bridge.javaClass.getMethod("top", Boolean::class.java).apply { isAccessible = true }
        top.invoke(bridge, false); idle()
        // When the page reports it is not at the top, the child counts as scrollable, which blocks
        // the refresh gesture.
        assertTrue(swipe.canChildScrollUp())
        top.invoke(bridge, true); idle()
        assertFalse(swipe.canChildScrollUp())
    }

    @Test fun `S5 main-frame error shows offline, retry and a returning network reload, back leaves`() {
        val a = launch(link).get()
        val offline = a.findViewById<View>(R.id.offline)
        val client = shadowOf(web(a)).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A subresource error is ignored; 600 ms gives any delayed offline display time to appear.
        client.onReceivedError(web(a), request("https://app.example/i.png", main = false), error); idle(600)
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedError(web(a), request(link), error); idle(600)
        assertEquals(View.VISIBLE, offline.visibility)
        // Retry hides the offline view and reloads once.
        a.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE to 1, offline.visibility to shadowOf(web(a)).reloadInvocations)
        val net = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // A network coming back after a loss reloads once more; a second onAvailable with no loss
        // before it does not, so the total is two.
        net.onLost(ShadowNetwork.newInstance(1)); net.onAvailable(ShadowNetwork.newInstance(1)); idle()
        net.onAvailable(ShadowNetwork.newInstance(1)); idle()
        assertEquals(2, shadowOf(web(a)).reloadInvocations)
        client.onReceivedError(web(a), request(link), error); idle(600)
        // With the offline view showing, back leaves instead of going through web history.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Config(shadows = [ShadowFileChooserParams::class])
    @Test fun `S6 each file chooser request gets exactly one answer`() {
        val a = launch(link).get()
        val chrome = shadowOf(web(a)).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val first = mutableListOf<List<Uri>?>()
        val second = mutableListOf<List<Uri>?>()
        // A second chooser request while the first is still open answers the first at once with
        // null.
        assertTrue(chrome.onShowFileChooser(web(a), { first += it?.toList() }, params))
        assertTrue(chrome.onShowFileChooser(web(a), { second += it?.toList() }, params))
        assertEquals(listOf(null), first)
        val started = shadowOf(a).nextStartedActivityForResult.intent
        val picked = Intent().setData(Uri.parse("content://files/1"))
        // The same result delivered twice reaches only the second callback, and only once.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, picked)
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, picked)
        assertEquals(listOf(listOf(Uri.parse("content://files/1"))), second)
        assertEquals(1, first.size)
    }

    @Test fun `S7 a dead renderer is replaced twice then offline, a blank page gets one software reload`() {
        val a = launch(link).get()
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Each of the first two crashes replaces and destroys the WebView; the new one reloads the
        // same link with a software layer.
        repeat(2) {
            val old = web(a)
            assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, detail)); idle()
            assertNotSame(old, web(a))
            assertTrue(shadowOf(old).wasDestroyCalled())
            assertEquals(View.LAYER_TYPE_SOFTWARE to link, web(a).layerType to web(a).url)
        }
        val third = web(a)
        // The third crash leaves no WebView under R.id.web and shows the offline view.
        shadowOf(third).webViewClient.onRenderProcessGone(third, detail); idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.offline).visibility)
        assertTrue(shadowOf(third).wasDestroyCalled())
        assertNull(a.findViewById<View>(R.id.web))
        // The stub's /blank page starts with no layer type; after 3500 ms the WebView switches to
        // a software layer and reloads the same URL.
        val b = launch("https://app.example/blank").get()
        assertEquals(View.LAYER_TYPE_NONE, web(b).layerType)
        idle(3500)
        assertEquals(View.LAYER_TYPE_SOFTWARE to "https://app.example/blank", web(b).layerType to web(b).url)
        // Both events are expected to reach the stub through WellerexMetrics, which posts them on
        // its own threads, so the test polls.
        waitFor("metrics") {
            ApiServer.metrics.any { it.startsWith("webview_render_gone {\"crash\":true}") } &&
                ApiServer.metrics.any { it.startsWith("blank_screen_recovered") }
        }
    }

    @Test fun `S8 bridge messages reach scroll, geo sync, navigation and geo settings, junk does nothing`() {
        val a = launch(link).get()
        // handleBridge is private, so the test calls it by reflection with the message and a reply
        // proxy that records replies.
        val handle = MainActivity::class.java.getDeclaredMethod("handleBridge", String::class.java, JavaScriptReplyProxy::class.java)
            .apply { isAccessible = true }
        val replies = mutableListOf<String>()
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += message }
            override fun postMessage(message: ByteArray) {}
        }
        fun send(json: String) { handle.invoke(a, json, proxy); idle() }
        // Malformed JSON is dropped without effect.
        send("{")
        send("""{"type":"scroll","top":false}""")
        assertTrue(a.findViewById<SwipeRefreshLayout>(R.id.swipe).canChildScrollUp())
        // A cards change enqueues one geo sync.
        send("""{"type":"cardsChanged"}""")
        assertEquals(1, works("wellerex-geo-sync").size)
        // navigate loads the site root followed by the given screen path.
        send("""{"type":"navigate","screen":"cards/new"}""")
        assertEquals("https://app.example/cards/new", web(a).url)
        send("""{"type":"geo","action":"enable"}""")
        assertEquals(GeoOnboardingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        send("""{"type":"geo","action":"primary","categoryId":"gas","cardId":"c9"}""")
        waitFor("primary") { runBlocking { GeoSettings.primary(ctx) } == mapOf("gas" to "c9") }
        runBlocking { GeoSettings.setEnabled(ctx, true) }
        send("""{"type":"geo","action":"status"}""")
        // The status request is the only message that replies, so exactly one reply is recorded.
        assertEquals(listOf("""{"type":"geo","enabled":true}"""), replies)
        send("""{"type":"geo","action":"disable"}""")
        waitFor("disable") { !GeoSettings.enabledNow(ctx) }
    }

    @Test fun `S9 a newer published version offers the download, others show nothing`() {
        // Neither the current version nor a missing one shows a dialog; the sleep lets the version
        // check's background thread finish first.
        for (version in listOf(20, null)) {
            server.publish(version)
            launch(link)
            Thread.sleep(400); idle()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
        // A higher published version offers the download, and the positive button opens the APK
        // link in another app.
        server.publish(21)
        val a = launch(link).get()
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://app.example/api/app.apk", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun `S10 back steps through web history, else leaves`() {
        val a = launch(link).get()
        shadowOf(web(a)).setCanGoBack(true)
        // With web history available, back steps back once and the activity stays open.
        a.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(web(a)).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}

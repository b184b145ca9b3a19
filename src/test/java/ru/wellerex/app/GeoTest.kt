/*
 * Robolectric tests cover the geo checkout hint: onboarding and its permission chain, WorkManager
 * sync of cards and nearby merchants, the fallback location worker, geofence broadcasts and the
 * notification itself. Each test runs after the base set-up with fine location granted. Locations
 * come in through the shadow LocationManager, cards through the snapshot table and merchants
 * through the stub server. Outcomes are checked through unique work names, GeoSettings,
 * MerchantRepository and the posted notifications. The cached card "Black" has a 5% supermarket
 * condition and a 3% gas condition, and the expected hint texts are built from those two numbers.
 */
package ru.wellerex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Parcel
import android.os.Parcelable
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.android.gms.location.Geofence
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.wellerex.app.geo.CardCondition
import ru.wellerex.app.geo.CardOffer
import ru.wellerex.app.geo.FallbackWorker
import ru.wellerex.app.geo.GeoDatabase
import ru.wellerex.app.geo.GeoNotifier
import ru.wellerex.app.geo.GeoOnboardingActivity
import ru.wellerex.app.geo.GeoSettings
import ru.wellerex.app.geo.GeoSync
import ru.wellerex.app.geo.GeofenceReceiver
import ru.wellerex.app.geo.Merchant
import ru.wellerex.app.geo.MerchantRepository
import ru.wellerex.app.geo.Snapshot

class GeoTest : AppTest() {
    private val dao get() = GeoDatabase.get(ctx).snapshots()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * The text of every notification posted so far, in the order the shadow keeps them.
     */
    private val hints get() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
    /**
     * The first condition has an explicit null limit and the second has no limit at all; both
     * count as usable.
     */
    private val cards = """{"cards":[{"id":"1","product_name":"Black","conditions":[
        {"category":"Супермаркеты","percent":5,"limitLeft":null},{"category":"АЗС","percent":3}]}]}"""

    @Before fun geo() {
        // JUnit runs the superclass's @Before first, so this grant comes on top of the clean base
        // state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun enable(on: Boolean) = runBlocking { GeoSettings.setEnabled(ctx, on) }

    /**
     * The fallback worker and the geofence receiver read cards from this snapshot, so tests that
     * need no server account use it instead of signUp.
     */
    private fun cacheCards() = runBlocking { dao.put(Snapshot("cards", cards, 1, 0.0, 0.0)) }

    /**
     * Sets the network provider's last known location, which is where the sync and the fallback
     * worker get their fix in these tests.
     */
    private fun fix(lat: Double, lon: Double) = shadowOf(ctx.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lon })

    /**
     * Null while no merchants are cached; otherwise the point the cached merchants were fetched
     * around.
     */
    private fun center() = runBlocking { MerchantRepository(ctx).center() }

    private fun sync(cardsOnly: Boolean) {
        GeoSync.request(ctx, cardsOnly)
        // all() on an empty list is true, so the wait ends at once if no sync work exists.
        waitFor("sync") { works("wellerex-geo-sync").all { it.state.isFinished } }
    }

    /**
     * With background location and notifications already granted, one tap enables geo without any
     * further requests.
     */
    @Test fun `G1 enable with every permission granted turns geo on, makes the channel and schedules the work`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(GeoOnboardingActivity::class.java).setup().get()
        tap(a.window.decorView, "Включить")
        assertTrue(a.isFinishing)
        waitFor("schedule") { GeoSettings.enabledNow(ctx) && works("wellerex-geo-sync").isNotEmpty() }
        // Compares both counts at once: exactly one daily work and one fallback work.
        assertEquals(1 to 1, works("wellerex-geo-daily").size to works("wellerex-geo-fallback").size)
        assertNotNull(ctx.getSystemService(NotificationManager::class.java).getNotificationChannel("geo_checkout"))
    }

    /**
     * Fine location starts out denied, so the tap opens a chain of three permission requests.
     */
    @Test fun `G1 the permission chain, a denial and its 14-day window, later`() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = Robolectric.buildActivity(GeoOnboardingActivity::class.java).setup().get()
        tap(a.window.decorView, "Включить")
        // The OS's answer to a permission request, as the permission controller hands it back.
        fun answer(granted: Boolean): String {
            val r = shadowOf(a).lastRequestedPermission
            val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            android.app.Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java, Int::class.java, Intent::class.java, String::class.java)
                .apply { isAccessible = true }.invoke(a, "@android:requestPermissions:", r.requestCode, android.app.Activity.RESULT_OK, data, "answer")
            idle()
            return r.requestedPermissions.single()
        }
        // The chain asks in this order: fine location (granted), then notifications and background
        // location (both denied), after which the activity finishes.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(true))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answer(false))
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, answer(false))
        assertTrue(a.isFinishing)
        // The denial time is written asynchronously, so the test polls until it turns positive.
        waitFor("denial") { runBlocking { GeoSettings.deniedUntil(ctx) } > 0 }
        assertFalse(GeoSettings.enabledNow(ctx))
        val again = Robolectric.buildActivity(GeoOnboardingActivity::class.java).setup().get()
        tap(again.window.decorView, "Включить")
        // Inside the 14-day window a tap only shows the toast and asks for nothing.
        assertEquals("Спросить снова можно через 14 дней после отказа", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(again).lastRequestedPermission)
        val later = Robolectric.buildActivity(GeoOnboardingActivity::class.java).setup().get()
        tap(later.window.decorView, "Позже")
        assertTrue(later.isFinishing)
    }

    @Test fun `G2 G3 sync, cards-only sync, primary, status and disable`() {
        signUp("tbank" to "black")
        enable(true)
        fix(55.7558, 37.6173)
        // A cards-only sync stores the cards from the server but loads no merchants, so the center
        // stays null.
        sync(cardsOnly = true)
        assertTrue(runBlocking { dao.get("cards") }!!.json.contains("Black"))
        assertNull(center())
        GeoSync.schedule(ctx)
        // The scheduled sync fetches merchants around the current fix, which becomes the center.
        waitFor("merchants") { center() == 55.7558 to 37.6173 }
        assertEquals(setOf("m-perek-1", "m-lukoil-1", "m-coffee-1", "m-rigla-1"), runBlocking { MerchantRepository(ctx).cached() }.map { it.id }.toSet())
        // The primary choice is stored as a category-to-card id map and is saved asynchronously.
        GeoSync.setPrimary(ctx, "supermarket", "1")
        waitFor("primary") { runBlocking { GeoSettings.primary(ctx) } == mapOf("supermarket" to "1") }
        assertEquals("""{"type":"geo","enabled":true}""", GeoSync.statusJson(ctx))
        // Disabling drops the cached merchants and cancels the daily and fallback work, but the
        // cards snapshot survives.
        GeoSync.disable(ctx)
        waitFor("disable") { center() == null && works("wellerex-geo-daily").all { it.state == WorkInfo.State.CANCELLED } }
        assertEquals("""{"type":"geo","enabled":false}""", GeoSync.statusJson(ctx))
        assertTrue(works("wellerex-geo-fallback").all { it.state == WorkInfo.State.CANCELLED })
        assertNotNull(runBlocking { dao.get("cards") })
    }

    @Test fun `G3 a near center reuses the cache, offline falls back to the bundled merchants, geo off does nothing`() {
        enable(true)
        fix(55.7558, 37.6173)
        sync(false)
        // The new fix is 0.0142° further north, about 0.0142 × 111,195 ≈ 1,580 m; the center stays
        // put, so that distance counts as near and the cache is reused.
        fix(55.7700, 37.6173)
        sync(false)
        assertEquals(55.7558 to 37.6173, center())
        // Offline, a farther fix still moves the center, and the cache is refilled with bundled
        // merchants such as m-taxi-1.
        server.offline = true
        fix(55.81, 37.62)
        sync(false)
        assertEquals(55.81 to 37.62, center())
        assertTrue(runBlocking { MerchantRepository(ctx).cached() }.any { it.id == "m-taxi-1" })
        // With geo off, even a far fix leaves the center and the cache untouched.
        enable(false)
        fix(59.9343, 30.3351)
        sync(false)
        assertEquals(55.81 to 37.62, center())
    }

    /**
     * The first fix is several kilometres from the point G2 syncs merchants around and gives no
     * hint; a fix at that point gives the supermarket hint from the 5% condition.
     */
    @Test fun `G4 without Play services a fix inside a cached merchant's radius posts the hint`() {
        enable(true)
        cacheCards()
        fix(55.70, 37.50)
        // Calling doWork directly runs the worker once, outside WorkManager's scheduling.
        runBlocking { TestListenableWorkerBuilder<FallbackWorker>(ctx).build().doWork() }
        assertEquals(emptyList<String>(), hints)
        fix(55.7558, 37.6173)
        runBlocking { TestListenableWorkerBuilder<FallbackWorker>(ctx).build().doWork() }
        assertEquals(listOf("Перекрёсток: выгоднее Black — 5% на Супермаркеты"), hints)
    }

    /**
     * Builds an intent in the shape of a Play services geofencing broadcast: an error code, a
     * transition, the fence marshalled from a Parcel into bytes, and a triggering location. The
     * default of -1 is what the cases that post a hint use.
     */
    private fun event(transition: Int, id: String, error: Int = -1): Intent {
        val fence = Geofence.Builder().setRequestId(id).setCircularRegion(55.0, 37.0, 100f)
            .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        return Intent(ctx, GeofenceReceiver::class.java)
            .putExtra("gms_error_code", error)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("com.google.android.location.intent.extra.triggering_location", Location("fused"))
    }

    @Test fun `G5 G6 geofence ENTER posts the hint, anchor EXIT and boot re-sync, errors and geo off do nothing`() {
        cacheCards()
        // With geo off, neither the ENTER event nor boot does anything; the sleep gives the
        // receiver's background work time to finish first.
        ctx.sendBroadcast(event(Geofence.GEOFENCE_TRANSITION_ENTER, "m-lukoil-1")); Thread.sleep(300); idle()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertTrue(hints.isEmpty() && works("wellerex-geo-sync").isEmpty())
        enable(true)
        // An error code of 1000 suppresses the hint even with geo on.
        ctx.sendBroadcast(event(Geofence.GEOFENCE_TRANSITION_ENTER, "m-lukoil-1", error = 1000)); Thread.sleep(300); idle()
        assertTrue(hints.isEmpty())
        ctx.sendBroadcast(event(Geofence.GEOFENCE_TRANSITION_ENTER, "m-lukoil-1"))
        // An ENTER at the gas merchant names the cached card's 3% gas condition, and unlike an
        // anchor exit it starts no sync.
        waitFor("hint") { hints == listOf("Лукойл: выгоднее Black — 3% на АЗС") }
        assertTrue(works("wellerex-geo-sync").isEmpty())
        // Leaving the fence named wellerex-anchor enqueues one sync.
        ctx.sendBroadcast(event(Geofence.GEOFENCE_TRANSITION_EXIT, "wellerex-anchor"))
        waitFor("anchor sync") { works("wellerex-geo-sync").size == 1 }
        // A fresh test WorkManager starts with an empty in-memory database, so the sync counted
        // next can only come from the boot broadcast.
        initWork()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertEquals(1, works("wellerex-geo-sync").size)
    }

    @Test fun `G7 the hint names the best card unless it is primary, counts the show, and opens the pay page`() {
        // Category id "cafe" with the readable name "Рестораны и кафе" and an 80 m radius.
        val cafe = Merchant("m-coffee-1", "coffee", "Кофемания", "cafe", "Рестораны и кафе", 55.75, 37.61, 80f)
        // Card 2 wins on 10.5% against 1.0%. It matches by the readable category name, and its 300
        // limit is still unspent.
        val offers = listOf(
            CardOffer("1", "Black", listOf(CardCondition("cafe", 1.0, null))),
            CardOffer("2", "Кэшбэк", listOf(CardCondition("Рестораны и кафе", 10.5, 300.0))),
        )
        // The best card here is card 2, and it is marked primary for cafe, so nothing is shown
        // even though card 1 also matches.
        runBlocking { GeoNotifier.maybeShow(ctx, cafe, offers.map { if (it.id == "2") it.copy(primaryCategoryIds = setOf("cafe")) else it }) }
        assertTrue(hints.isEmpty())
        runBlocking { GeoNotifier.maybeShow(ctx, cafe, offers) }
        // A repeat for the same merchant within 4 h is blocked, so the test expects one hint and
        // one recorded show.
        runBlocking { GeoNotifier.maybeShow(ctx, cafe, offers) }
        assertEquals(listOf("Кофемания: выгоднее Кэшбэк — 10.5% на Рестораны и кафе"), hints)
        assertEquals(listOf("m-coffee-1"), runBlocking { GeoSettings.shows(ctx) }.map { it.merchantId })
        // The notification's tap intent opens MainActivity on the pay page with the category id
        // and the merchant id.
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        val a = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("https://app.example/pay?category=cafe&merchant=m-coffee-1", web(a).url)
    }
}

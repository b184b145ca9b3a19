/*
 * These plain JUnit tests call the pure geo and native-UI functions directly. Each test builds its
 * inputs by hand against a fixed clock and one gas-station merchant. They check the boundary cases
 * the workers and screens depend on: the exact 24-hour and 4-hour marks, spent and null limits,
 * missing percents and coordinates, ties between cards, and fallback names.
 */
package ru.wellerex.app

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.wellerex.app.geo.CardCondition
import ru.wellerex.app.geo.CardOffer
import ru.wellerex.app.geo.FrequencyRules
import ru.wellerex.app.geo.Merchant
import ru.wellerex.app.geo.RecommendationEngine
import ru.wellerex.app.geo.ShowMark
import ru.wellerex.app.geo.categoryMatches
import ru.wellerex.app.geo.haversineMeters
import ru.wellerex.app.geo.parseCards
import ru.wellerex.app.geo.parseMerchants
import ru.wellerex.app.nativeui.PayLine
import ru.wellerex.app.nativeui.adviceText
import ru.wellerex.app.nativeui.linesFrom

/** The rules the jobs rest on: hint frequency, card choice, category matching, parsing, distance. */
class RulesTest {
    private val hour = 60L * 60 * 1000
    /**
     * Day 100 in milliseconds, so marks placed up to a day back keep positive times.
     */
    private val now = 100 * 24 * hour
    /**
     * Category id "gas" with the readable name "АЗС" and a 100 m radius.
     */
    private val gas = Merchant("m1", "lukoil", "Лукойл", "gas", "АЗС", 55.0, 37.0, 100f)

    @Test fun `frequency allows five hints a day, counting a mark exactly 24 h old, and one per merchant per 4 h`() {
        // Four shows for other merchants, 1 to 4 hours ago.
        val four = (1..4).map { ShowMark("other$it", now - it * hour) }
        assertTrue(FrequencyRules.allow(now, "m1", four))
        // A fifth mark exactly 24 h old still counts toward the five-a-day limit and blocks;
        // moving it 1 ms older drops it out.
        assertFalse(FrequencyRules.allow(now, "m1", four + ShowMark("x", now - 24 * hour)))
        assertTrue(FrequencyRules.allow(now, "m1", four + ShowMark("x", now - 24 * hour - 1)))
        // A show of the same merchant 1 ms inside 4 h blocks, while one exactly 4 h old does not,
        // so only this window excludes its boundary.
        assertFalse(FrequencyRules.allow(now, "m1", listOf(ShowMark("m1", now - 4 * hour + 1))))
        assertTrue(FrequencyRules.allow(now, "m1", listOf(ShowMark("m1", now - 4 * hour), ShowMark("m1", now - 9 * hour))))
    }

    @Test fun `recommendation takes the highest live percent and stays quiet for the primary card`() {
        val a = CardOffer("a", "A", listOf(CardCondition("gas", 3.0, null)))
        val b = CardOffer("b", "B", listOf(CardCondition("АЗС", 7.0, 0.0), CardCondition("Такси", 9.0, null)))
        val c = CardOffer("c", "C", listOf(CardCondition("gas", 5.0, 10.0)))
        // Against the gas merchant, a offers 3% and c offers 5% with 10 left. b's АЗС limit of 0
        // is spent, and its Такси condition does not match, so c wins at 5.
        assertEquals("c" to 5.0, RecommendationEngine.recommend(gas, listOf(a, b, c))!!.let { it.cardId to it.percent })
        // The category name in the result is the merchant's readable name, even though the
        // condition matched by id.
        assertEquals("АЗС", RecommendationEngine.recommend(gas, listOf(a))!!.categoryName)
        assertNull(RecommendationEngine.recommend(gas, listOf(b)))
        // When the best card is primary for the category, by id or by name, the result is null
        // rather than the next-best card.
        assertNull(RecommendationEngine.recommend(gas, listOf(a, c.copy(primaryCategoryIds = setOf("gas")))))
        assertNull(RecommendationEngine.recommend(gas, listOf(a, c.copy(primaryCategoryIds = setOf("АЗС")))))
        // A primary mark on a lower card does not stop the best card from being recommended.
        assertEquals("c", RecommendationEngine.recommend(gas, listOf(a.copy(primaryCategoryIds = setOf("gas")), c))!!.cardId)
    }

    @Test fun `a condition matches a merchant by id, by name or by the readable name, ignoring case`() {
        assertTrue(categoryMatches("GAS", gas))
        assertTrue(categoryMatches("азс", gas))
        // "Супермаркеты" matches the id supermarket even though the merchant's own readable name
        // is different.
        assertTrue(categoryMatches("Супермаркеты", gas.copy(categoryId = "supermarket", categoryName = "Продукты")))
        assertFalse(categoryMatches("Такси", gas))
    }

    @Test fun `cards parse with name fallbacks, null versus spent limits and the primary choice`() {
        // The second argument maps category ids to the primary card id.
        val cards = parseCards("""{"cards":[
            {"id":"1","product_name":"","bank_name":"Банк","conditions":[{"category":"gas","percent":5,"limitLeft":null},{"category":"cafe","limitLeft":0}]},
            {"id":"2","name":"Имя"}]}""", mapOf("gas" to "1", "cafe" to "1", "taxi" to "2"))
        // An empty product_name falls back to bank_name, and a missing one falls back to name.
        assertEquals(listOf("Банк", "Имя"), cards.map { it.name })
        // An explicit null limit stays null, while 0 is read as a spent limit of 0.0.
        assertEquals(listOf(null, 0.0), cards[0].conditions.map { it.limitLeft })
        // A missing percent becomes NaN.
        assertTrue(cards[0].conditions[1].percent.isNaN())
        // The primary map is inverted per card: gas and cafe point to card 1, taxi to card 2.
        assertEquals(listOf(setOf("gas", "cafe"), setOf("taxi")), cards.map { it.primaryCategoryIds })
        assertEquals(emptyList<CardCondition>(), cards[1].conditions)
        assertEquals(emptyList<CardOffer>(), parseCards("{}", emptyMap()))
    }

    @Test fun `merchants parse with a default radius, and a missing coordinate fails the list`() {
        val m = parseMerchants("""{"merchants":[{"id":"m","lat":1.5,"lon":2.5}]}""").single()
        // A merchant without a radius gets 100 m.
        assertEquals(Triple(1.5, 2.5, 100f), Triple(m.lat, m.lon, m.radiusM))
        assertEquals(emptyList<Merchant>(), parseMerchants("{}"))
        // One merchant missing lon fails the whole parse with JSONException instead of being
        // skipped.
        assertTrue(runCatching { parseMerchants("""{"merchants":[{"id":"m","lat":1}]}""") }.exceptionOrNull() is JSONException)
    }

    @Test fun `distance is great-circle metres`() {
        // One degree of latitude is 6,371,000 m × π / 180 ≈ 111,195 m.
        assertEquals(111_195.0, haversineMeters(10.0, 20.0, 11.0, 20.0), 1.0)
        assertEquals(0.0, haversineMeters(55.0, 37.0, 55.0, 37.0), 0.0)
        // At 60° latitude, cos is 0.5, so 2° of longitude spans about the same distance as 1° at
        // the equator.
        assertEquals(haversineMeters(0.0, 0.0, 0.0, 1.0), haversineMeters(60.0, 0.0, 60.0, 2.0), 500.0)
    }

    /**
     * АЗС ties at 3 between A and B, and the first card, A, is kept. A's 10% Кафе has a spent
     * limit of 0, so B's 2% takes it. Sorting gives Такси 4, then АЗС 3, then Кафе 2.
     */
    @Test fun `pay lines keep the best live percent per category, the first card on a tie, highest first`() {
        val lines = linesFrom(listOf(
            CardOffer("a", "A", listOf(CardCondition("АЗС", 3.0, null), CardCondition("Кафе", 10.0, 0.0))),
            CardOffer("b", "B", listOf(CardCondition("АЗС", 3.0, 5.0), CardCondition("Кафе", 2.0, 1.0), CardCondition("Такси", 4.0, null))),
        ))
        assertEquals(listOf(PayLine("Такси", "B", 4.0), PayLine("АЗС", "A", 3.0), PayLine("Кафе", "B", 2.0)), lines)
    }

    @Test fun `advice shows the best card, the server's error first, or why there is none`() {
        // A cashback of 49.9 is shown as 49, so it is cut down rather than rounded.
        assertEquals("Black — 49 ₽ (5%)", adviceText("""{"best":{"card":{"product_name":"Black"},"cashback":49.9,"percent":5}}"""))
        assertEquals("Банк — 10 ₽ (1%)", adviceText("""{"best":{"card":{"product_name":"","bank_name":"Банк"},"cashback":10,"percent":1}}"""))
        // The server's error text takes precedence even when a best entry is present.
        assertEquals("Нет суммы", adviceText("""{"error":"Нет суммы","best":{}}"""))
        assertEquals("Нет подходящей карты", adviceText("{}"))
        // No best card and no response each get their own message.
        assertEquals("Не получилось посчитать", adviceText(null))
    }
}

package ru.wellerex.app.geo

/**
 * Оффлайн-частотные правила:
 *  - не более [DAILY_CAP] уведомлений в сутки;
 *  - одному мерчанту — не чаще раза в [MERCHANT_GAP_MS].
 * Чистая функция.
 */
object FrequencyRules {
    const val DAILY_CAP = 5
    const val MERCHANT_GAP_MS = 4L * 60 * 60 * 1000
    const val DAY_MS = 24L * 60 * 60 * 1000

    fun allow(now: Long, merchantId: String, history: List<ShowMark>): Boolean {
        // Counts shows across all merchants; a mark exactly 24 h old still counts, and history
        // need not be sorted.
        val last24 = history.count { it.atMillis >= now - DAY_MS }
        if (last24 >= DAILY_CAP) return false
        val lastForMerchant = history.filter { it.merchantId == merchantId }.maxOfOrNull { it.atMillis }
        // Last shown at 10:00 means this merchant is allowed again from 14:00 exactly.
        return lastForMerchant == null || now - lastForMerchant >= MERCHANT_GAP_MS
    }
}

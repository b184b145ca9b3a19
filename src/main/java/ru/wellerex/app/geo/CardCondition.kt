package ru.wellerex.app.geo

/** Условие скидки по категории. */
data class CardCondition(val category: String, val percent: Double, val limitLeft: Double?)

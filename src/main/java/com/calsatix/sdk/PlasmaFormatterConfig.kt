package com.calsatix.sdk

/**
 * Locale/currency settings used for formatting.
 * @param currencyCode ISO 4217 code, e.g. "USD", "EUR", "GBP".
 * @param currencyLocale Locale tag for currency formatting, e.g. "en-US".
 * @param numberLocale Locale tag for number formatting, e.g. "en-US", "de-DE".
 * @param dateTimeLocale Locale tag for date/time formatting, e.g. "en-US", "fr-FR".
 */
data class PlasmaFormatterConfig(
    val currencyCode: String = "INR",
    val currencyLocale: String = "en-IN",
    val numberLocale: String = "en-IN",
    val dateTimeLocale: String = "en-IN"
)

/*
 * Picks the survey translation that best fits a locale string and offers small locale helpers.
 * findMatchingTranslation trims the locale to its first two parts, then tries an exact code match,
 * then a Chinese traditional or simplified family match, and finally the bare language code, each
 * step running only if the previous one found nothing.
 */
package com.talsano.surveys.utils

import android.text.TextUtils
import com.talsano.surveys.entities.survey.translations.SurveyTranslation
import java.util.Locale

internal object LocaleUtils {

    const val LANGUAGE_SEPARATOR = "-"

    const val CHINESE_BASE_CODE = "zh"
    const val CHINESE_TRADITIONAL = "zh-tw"
    const val CHINESE_TRADITIONAL_BY_SCRIPT = "zh-hant" // BCP-47 script form
    const val CHINESE_SIMPLIFIED = "zh" // Chinese base code = simplified
    const val CHINESE_SIMPLIFIED_BY_SCRIPT = "zh-hans" // BCP-47 script form

    val traditionalChineseVariants = listOf(
        CHINESE_TRADITIONAL,
        CHINESE_TRADITIONAL_BY_SCRIPT,
        "zh-hk", // Hong Kong
        "zh-mo"  // Macao
    )

    val simplifiedChineseVariants = listOf(
        CHINESE_SIMPLIFIED,
        CHINESE_SIMPLIFIED_BY_SCRIPT,
        "zh-cn", // China Mainland
        "zh-sg"  // Singapore
    )

    fun findMatchingTranslation(
        surveyId: String,
        locale: String,
        translations: List<SurveyTranslation>
    ): SurveyTranslation? {
        // For example "zh-Hant-TW" becomes "zh-Hant", so the exact step looks for "zh-Hant".
        val fullLocalePart = getTwoPartLocale(locale)
        // Try exact match
        return findIgnoringCase(surveyId, fullLocalePart, translations)
            // Try Chinese variant matching
            ?: findChineseVariantTranslation(surveyId, fullLocalePart, translations)
            // Try finding short code match
            ?: findBaseLanguageTranslation(surveyId, fullLocalePart, translations)
    }

    private fun findChineseVariantTranslation(
        surveyId: String,
        fullLocalePart: String,
        translations: List<SurveyTranslation>
    ): SurveyTranslation? {
        // Lowercasing lets "zh-HK" match the lowercase entries in the variant lists.
        val locale = fullLocalePart.lowercase(Locale.US)
        if (!locale.startsWith(CHINESE_BASE_CODE)) {
            return null
        }
        // A locale starting with "zh" but in neither list, such as "zh-Latn", yields null here,
        // leaving the base-code step to try "zh".
        return when {
            // For traditional Chinese locales: try zh-tw first, then zh-hant
            traditionalChineseVariants.contains(locale) -> {
                findIgnoringCase(surveyId, CHINESE_TRADITIONAL, translations)
                    ?: findIgnoringCase(surveyId, CHINESE_TRADITIONAL_BY_SCRIPT, translations)
            }
            // For simplified Chinese locales: try zh first, then zh-hans
            simplifiedChineseVariants.contains(locale) -> {
                findIgnoringCase(surveyId, CHINESE_SIMPLIFIED, translations)
                    ?: findIgnoringCase(surveyId, CHINESE_SIMPLIFIED_BY_SCRIPT, translations)
            }
            else -> null
        }
    }

    private fun findBaseLanguageTranslation(
        surveyId: String,
        fullLocalePart: String,
        translations: List<SurveyTranslation>
    ): SurveyTranslation? {
        // "pt-BR" gives "pt"; a locale without a separator is used whole.
        val shortLocale = fullLocalePart.substringBefore(LANGUAGE_SEPARATOR)
        return findIgnoringCase(surveyId, shortLocale, translations)
    }

    private fun findIgnoringCase(
        surveyId: String,
        languageCode: String,
        translations: List<SurveyTranslation>
    ): SurveyTranslation? {
        // Both the survey id and the code must match; if several entries match, the earliest in
        // list order wins.
        return translations.firstOrNull { translation ->
            translation.id == surveyId &&
                translation.languageCode.equals(
                    languageCode,
                    ignoreCase = true
                )
        }
    }

    /**
     * Returns the Android layout direction constant, right-to-left or left-to-right, derived from
     * the tag's locale.
     */
    fun getLayoutDirection(languageTag: String): Int {
        val locale = Locale.forLanguageTag(languageTag)
        return TextUtils.getLayoutDirectionFromLocale(locale)
    }

    /**
     * Keeps at most the first two dash-separated parts: "en" stays "en", and "zh-Hant-TW" becomes
     * "zh-Hant".
     */
    fun getTwoPartLocale(locale: String) =
        locale.split(LANGUAGE_SEPARATOR).take(2).joinToString(LANGUAGE_SEPARATOR)
}

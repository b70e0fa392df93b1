package com.zallador.apigateway.api.util;

import com.zallador.apigateway.api.model.InternationalizedString;

import java.util.List;
import java.util.Locale;

/**
 * Picks the text for a locale out of a list of localized strings.
 */
public final class InternationalizedStringUtil {

    private InternationalizedStringUtil() {
    }

    /**
     * The value for the locale: an exact match of the locale tag first, then a match of its
     * language, then the English value, then the first value. An empty or absent list gives null.
     */
    public static String getValue(List<InternationalizedString> values, Locale locale) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        Locale wanted = locale == null ? Locale.ENGLISH : locale;
        InternationalizedString languageMatch = null;
        InternationalizedString englishMatch = null;
        for (InternationalizedString value : values) {
            if (value == null || value.getLocale() == null) {
                continue;
            }
            Locale valueLocale = Locale.forLanguageTag(value.getLocale().replace('_', '-'));
            if (valueLocale.equals(wanted)) {
                return value.getValue();
            }
            if (languageMatch == null && valueLocale.getLanguage().equals(wanted.getLanguage())) {
                languageMatch = value;
            }
            if (englishMatch == null && valueLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                englishMatch = value;
            }
        }
        if (languageMatch != null) {
            return languageMatch.getValue();
        }
        if (englishMatch != null) {
            return englishMatch.getValue();
        }
        for (InternationalizedString value : values) {
            if (value != null) {
                return value.getValue();
            }
        }
        return null;
    }
}

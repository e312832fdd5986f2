/*
 * Looks up texts in the properties bundle ch.so.agi.gretl.i18n.messages for a requested locale and
 * fills in placeholders with MessageFormat.
 */
package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Meldungstexte der Runtime; Deutsch ist die Grundsprache, unabhaengig von der Sprache der Maschine.
 */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";
    /**
     * With the no-fallback control the JVM default locale is never tried, so a missing translation
     * falls back to the base bundle.
     */
    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private Messages() {
    }

    public static String get(Locale locale, String key) {
        return ResourceBundle.getBundle(BUNDLE, locale, NO_FALLBACK).getString(key);
    }

    public static String format(Locale locale, String key, Object... arguments) {
        return new MessageFormat(get(locale, key), locale).format(arguments);
    }
}

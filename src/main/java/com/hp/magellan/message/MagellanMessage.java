/*
 * Keeps a bundle key with its arguments and builds text only when format is called. The pattern is
 * looked up under the key's constant name and filled in with MessageFormat for the requested
 * locale.
 */
package com.hp.magellan.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A bundle key with its arguments, formatted from the MagellanMessages bundle when asked.
 */
public final class MagellanMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String BUNDLE = "com.hp.magellan.message.MagellanMessages";

    private final MagellanBundleKey key;
    private final Object[] args;

    private MagellanMessage(MagellanBundleKey key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static MagellanMessage get(MagellanBundleKey key, Object... args) {
        return new MagellanMessage(key, args);
    }

    public String format() {
        return format(Locale.getDefault());
    }

    public String format(Locale locale) {
        // getBundle falls back through locale candidates to the base bundle; a key missing there
        // throws MissingResourceException.
        String pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(key.name());
        return new MessageFormat(pattern, locale).format(args);
    }
}

/*
 * Looks up message texts in one resource bundle that is loaded when the class is first used.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the deployment messages; a missing key gives !key!.
 */
public class Messages {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("ru.fentetec.platform.dbi.deployment.without.ide.messages");

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // An absent key comes back wrapped in exclamation marks instead of throwing. For
            // example, key Foo gives !Foo!.
            return '!' + key + '!';
        }
    }
}

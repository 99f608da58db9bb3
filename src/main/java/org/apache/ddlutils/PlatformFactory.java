/*
 * Keeps a static map from lower-cased platform names to platform classes. registerPlatform fills
 * it, and createNewPlatformInstance builds a fresh instance on each call through the class's
 * no-argument constructor. Both methods synchronise on the class, so registrations and lookups do
 * not interleave on the plain HashMap.
 */
package org.apache.ddlutils;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the platform classes by name.
 */
public final class PlatformFactory {
    private static final Map<String, Class<? extends Platform>> PLATFORMS = new HashMap<>();

    private PlatformFactory() {
    }

    public static synchronized void registerPlatform(String name, Class<? extends Platform> platformClass) {
        // Lower-casing the name makes lookups case-insensitive, and registering a name again
        // replaces the earlier class.
        PLATFORMS.put(name.toLowerCase(), platformClass);
    }

    /** Creates a new instance of the platform registered under the name. */
    public static synchronized Platform createNewPlatformInstance(String name) {
        Class<? extends Platform> platformClass = PLATFORMS.get(name.toLowerCase());
        if (platformClass == null) {
            throw new IllegalArgumentException("No platform registered under the name " + name);
        }
        try {
            return platformClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the platform " + name, e);
        }
    }
}

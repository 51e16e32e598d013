/* Stand-in for the Paper API (org.bukkit.NamespacedKey): only the members this project calls. */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // No length limit is checked here, while Bukkit rejects keys of 256 characters or more.
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey fromString(String text) {
        // Null or empty text gives null here, whereas Bukkit throws IllegalArgumentException.
        if (text == null || text.isEmpty()) {
            return null;
        }
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : colon == 0 ? "minecraft" : text.substring(0, colon);
        String key = colon < 0 ? text : text.substring(colon + 1);
        return NAMESPACE.matcher(ns).matches() && KEY.matcher(key).matches() ? new NamespacedKey(ns, key) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}

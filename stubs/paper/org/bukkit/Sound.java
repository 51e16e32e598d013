/* Stand-in for the Paper API (org.bukkit.Sound): only the constants this project names. */
package org.bukkit;

public enum Sound implements Keyed {
    ENTITY_PAINTING_PLACE("entity.painting.place");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = new NamespacedKey("minecraft", key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}

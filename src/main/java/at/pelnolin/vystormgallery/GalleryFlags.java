/*
 * Adapts Core area flags to the gallery's five keys. When area flags are unsupported, NONE is used
 * and every check returns true. Otherwise Registered registers one flag per key at construction
 * and forwards each check to that flag.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.EnumMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Core area rules; when unsupported every check passes. */
interface GalleryFlags {
    enum Key {
        CHANGE_PAINTINGS("change-paintings"),
        PAINTING_LOCK("painting-lock"),
        SLIDESHOWS("slideshows"),
        PAINT_ARTWORKS("paint-artworks"),
        GUIDED_TOURS("guided-tours");

        final String id;

        Key(String id) {
            this.id = id;
        }
    }

    /**
     * Uses only the default methods, so every check passes.
     */
    GalleryFlags NONE = new GalleryFlags() {
    };

    default boolean allowed(Key key, Location at) {
        return true;
    }

    default boolean allowed(Key key, Player player, Location at) {
        return true;
    }

    default boolean allowedOrTell(Key key, Player player, Location at) {
        return true;
    }

    /**
     * Registration happens only when supported is true, so Core's area API is not touched
     * otherwise.
     */
    static GalleryFlags create(boolean supported, API core, Plugin plugin, Lang lang) {
        return supported ? new Registered(core, plugin, lang) : NONE;
    }

    /** Registers one Core area flag per key and delegates the checks to it. */
    final class Registered implements GalleryFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        Registered(API core, Plugin plugin, Lang lang) {
            AreaFlags registry = core.area().flags();
            for (Key key : Key.values()) {
                String label = "area-flag." + key.id;
                // SLIDESHOWS is a world-level flag and the others are player-level. Each flag's
                // name and description come from the "area-flag.<id>" and "area-flag.<id>-desc"
                // language keys.
                flags.put(key, registry.register(plugin, key.id,
                        key == Key.SLIDESHOWS ? AreaFlag.Kind.WORLD : AreaFlag.Kind.PLAYER,
                        lang.ref(label), lang.ref(label + "-desc")));
            }
        }

        @Override
        public boolean allowed(Key key, org.bukkit.Location at) {
            return flags.get(key).allowed(at);
        }

        @Override
        public boolean allowed(Key key, Player player, org.bukkit.Location at) {
            return flags.get(key).allowed(player, at);
        }

        @Override
        public boolean allowedOrTell(Key key, Player player, org.bukkit.Location at) {
            return flags.get(key).allowedOrTell(player, at);
        }
    }
}

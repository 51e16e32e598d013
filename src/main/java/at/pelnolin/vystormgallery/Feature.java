/*
 * Lists the switchable features, each with its configuration path, default value and optional
 * parent feature. Switches keeps the set of disabled features. It is built either from
 * configuration or from the defaults plus an explicit list, and on() works out whether a feature
 * is effective through GALLERY and its parent chain. Switches compare by their disabled set.
 */
package at.pelnolin.vystormgallery;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Capabilities administrators may switch off in the configuration.
 */
enum Feature {
    GALLERY("gallery.enabled"), SCROLL("scroll-mode.enabled"), SNEAK_FLIP("sneak-click-flips"),
    RESIZE("resize.enabled"), EXCLUDED("excluded-motifs.enabled"), SOUND("sound"),
    ACTION_BAR("action-bar.enabled"), SELECT_ON_PLACE("select-on-place"), MOTIF_MENU("motif-menu.enabled"),
    BRUSH("brush"), FAVOURITES("favourites"), LOCK("lock.enabled"),
    LOCK_BREAK("lock.protect-break"), LOCK_EXPLOSIONS("lock.protect-explosions"), SLIDESHOW("slideshow.enabled"),
    PLAYLISTS("slideshow.playlists.enabled"), UNDO("undo.enabled"), ALBUM("album.enabled"),
    ALBUM_REWARDS("album.rewards-enabled", true, ALBUM), EXHIBITIONS("exhibitions.enabled"),
    TOURS("tours.enabled"), PROTECTION_CHECK("protection-check.enabled"),
    RANKINGS("rankings.enabled"), TUTORIAL("tutorial.enabled"),
    PAINTING("painting.enabled"), PAINT_SCREEN("painting.screen-editor.enabled", true, PAINTING),
    PAINT_PROTECT("painting.protect-frames", true, PAINTING),
    PAINT_REPORTS("painting.reports.enabled", true, PAINTING),
    PAINT_APPROVAL("painting.require-approval", false, PAINTING),
    PAINT_FRAME_MAP("painting.empty-map-in-frame", true, PAINTING);

    final String path;
    final boolean defaultOn;
    /**
     * Children such as PAINT_SCREEN are only effective while their parent is.
     */
    final Feature parent;

    Feature(String path) {
        this(path, true, null);
    }

    Feature(String path, boolean defaultOn, Feature parent) {
        this.path = path;
        this.defaultOn = defaultOn;
        this.parent = parent;
    }

    /**
     * The language key comes from the constant name, so SNEAK_FLIP gives "switches.sneak-flip".
     */
    String description() {
        return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    String label() {
        return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Set of disabled features; a feature is on only if it, the gallery and its parent are on. */
    static final class Switches {
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        /**
         * Without a config section, only features whose default is off are disabled, which here is
         * PAINT_APPROVAL.
         */
        static Switches read(ConfigurationSection config) {
            Switches switches = new Switches();
            for (Feature feature : Feature.values())
                if (config == null ? !feature.defaultOn : !config.getBoolean(feature.path, feature.defaultOn))
                    switches.off.add(feature);
            return switches;
        }

        static Switches without(Feature... off) {
            Switches switches = new Switches();
            // Starts from the defaults and then disables the listed features as well.
            for (Feature feature : Feature.values()) if (!feature.defaultOn) switches.off.add(feature);
            switches.off.addAll(List.of(off));
            return switches;
        }

        /**
         * GALLERY off disables everything. For example, PAINT_SCREEN needs itself, GALLERY and
         * PAINTING all to be on.
         */
        boolean on(Feature feature) {
            return !off.contains(feature) && (feature == GALLERY || !off.contains(GALLERY))
                    && (feature.parent == null || on(feature.parent));
        }

        Set<Feature> off() {
            return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}

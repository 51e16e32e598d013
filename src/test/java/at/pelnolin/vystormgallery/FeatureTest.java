/*
 * Checks how Feature.Switches decides on and off. A feature is off when it is switched off itself,
 * when its parent is off, or when the whole gallery is off. Config keys map onto features, and
 * absent keys keep their defaults.
 */
package at.pelnolin.vystormgallery;

import static at.pelnolin.vystormgallery.Feature.*;
import static org.junit.jupiter.api.Assertions.*;

import at.pelnolin.vystormgallery.Feature.Switches;
import java.util.Set;
import org.bukkit.configuration.MemoryConfiguration;
import org.junit.jupiter.api.Test;

class FeatureTest {
    @Test
    void childIsOffWhenItsParentOrTheGalleryIsOff() {
        Switches defaults = Switches.without();
        assertTrue(defaults.on(PAINT_SCREEN));
        assertFalse(defaults.on(PAINT_APPROVAL));
        Switches noPainting = Switches.without(PAINTING);
        assertFalse(noPainting.on(PAINT_SCREEN));
        // ALBUM_REWARDS does not sit under PAINTING, so it stays on.
        assertTrue(noPainting.on(ALBUM_REWARDS));
        assertFalse(Switches.without(ALBUM).on(ALBUM_REWARDS));
        Switches noGallery = Switches.without(GALLERY);
        // With GALLERY off, every feature goes down, GALLERY itself included.
        assertFalse(noGallery.on(SOUND));
        assertFalse(noGallery.on(PAINT_SCREEN));
        assertFalse(noGallery.on(GALLERY));
    }

    @Test
    void switchesAreReadFromConfigWithDefaults() {
        // A null section and an empty one both give the defaults.
        assertEquals(Switches.without(), Switches.read(null));
        MemoryConfiguration config = new MemoryConfiguration();
        assertEquals(Switches.without(), Switches.read(config));
        config.set("painting.screen-editor.enabled", false);
        config.set("painting.require-approval", true);
        config.set("lock.enabled", false);
        // sound true only restates a default, and approval true turns on a feature that is off by
        // default. So off() holds just the two switched-off features.
        config.set("sound", true);
        Switches read = Switches.read(config);
        assertEquals(Set.of(PAINT_SCREEN, LOCK), read.off());
        assertTrue(read.on(PAINT_APPROVAL));
        assertFalse(read.on(PAINT_SCREEN));
    }
}

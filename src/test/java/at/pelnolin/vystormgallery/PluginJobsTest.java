/*
 * Runs the plugin's reload, config switches, placeholders, rankings, area flags, tutorial entry
 * and LiteMode on the HostTest server. Players join and chat commands, and each reply is checked
 * by the last message received. Switches are flipped mid-test through config(...) or settings.set,
 * and each test then checks that the matching command, placeholder or ranking goes silent or
 * empty. Helpers hang paintings at separate spots and build exhibitions, so counts such as owned
 * and published are known in advance.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Art;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import Vystorm.vystorm_core.region.AreaFlag;
import host.Host;
import standin.paper.StubPainting;
import standin.paper.StubPlayer;

/** Issue 8: reload, config-editor switches, placeholders, rankings, area flags, tutorial and LiteMode. */
class PluginJobsTest extends HostTest {
    /**
     * Replies expected when a feature switch is off and when an area flag denies the action.
     */
    static final String OFF = "This feature is switched off.", HERE = "You cannot do that here.";
    /**
     * Separate folder for the LiteMode test's second host and for the guard plugin's data.
     */
    @TempDir
    File other;
    /**
     * Bumped before each use, so the first hangApart stands at x=10.5 and the next at 20.5,
     * keeping paintings from sharing a wall spot.
     */
    int spot;

    /** Hangs a painting in front of the player at a new spot of the world. */
    StubPainting hangApart(StubPlayer p, String motif) {
        p.teleport(new Location(host.world, 10 * ++spot + 0.5, 64, 0.5));
        return hang(p, motif);
    }

    /** The player hangs n paintings and gathers them in a new exhibition. */
    void exhibit(StubPlayer p, String name, int n, boolean publish) {
        p.chat("/vgallery exhibitions create " + name);
        for (int i = 0; i < n; i++) {
            hangApart(p, "kebab");
            p.chat("/vgallery exhibitions add " + name);
        }
        // Without publish the exhibition is owned but unpublished, which the placeholder counts
        // rely on.
        if (publish) p.chat("/vgallery exhibitions publish " + name);
    }

    @Test
    void reloadAnswersTheCountOrTheBrokenLineAndKeepsTheLastSettings() throws IOException {
        alex.chat("/vgallery reload");
        assertEquals("You can't do that here.", last(alex.messages()));
        // Only an op may reload; the reply then reports the loaded motif count.
        alex.setOp(true);
        config("motif-menu.enabled", false);
        alex.chat("/vgallery reload");
        assertEquals("Reloaded with 50 motifs.", last(alex.messages()));
        Files.writeString(host.plugin.getDataFolder().toPath().resolve("config.yml"),
            "motif-menu:\n  enabled: true\nmode: [fit\n");
        host.server.dispatchCommand(host.server.getConsoleSender(), "vgallery reload");
        assertTrue(last(host.server.getConsoleSender().messages()).startsWith("config.yml has an error: line 4"),
            last(host.server.getConsoleSender().messages()));
        hang(alex, "kebab");
        alex.chat("/vgallery menu");
        assertEquals(OFF, last(alex.messages()));
    }

    @Test
    void everySwitchIsDeclaredAndSettingOneWritesReloadsAndResendsTheCommands() {
        var settings = core().settings().config();
        // The declared features must match Feature.values() in enum order. Each must have exactly
        // two non-blank texts that do not start with "switch".
        assertEquals(Arrays.stream(Feature.values()).map(f -> f.path).toList(), settings.features(host.plugin));
        for (Feature f : Feature.values()) {
            List<String> texts = settings.texts(host.plugin, f.path, alex);
            assertTrue(texts.size() == 2 && texts.stream().noneMatch(t -> t.isBlank() || t.startsWith("switch")), f + ": " + texts);
        }
        int sent = core().command().refreshes();
        hang(alex, "kebab");
        // Setting a switch writes config.yml, reloads it and resends the commands once; setting
        // the same value again must not resend.
        settings.set(host.plugin, "undo.enabled", false);
        File file = new File(host.plugin.getDataFolder(), "config.yml");
        assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("undo.enabled", true));
        alex.chat("/vgallery undo");
        assertEquals(OFF, last(alex.messages()));
        assertEquals(sent + 1, core().command().refreshes());
        settings.set(host.plugin, "undo.enabled", false);
        assertEquals(sent + 1, core().command().refreshes());
    }

    @Test
    void placeholdersResolveFromThePluginsDataAndAreEmptyWhileTheirSwitchIsOff() throws IOException {
        StubPlayer bea = host.server.join("Bea");
        hangApart(alex, "pond");
        alex.chat("/vgallery backyard");
        alex.chat("/vgallery pond");
        alex.chat("/vgallery album");
        core().dialogs().click(alex, "Claim rewards");
        exhibit(bea, "Show", 2, true);
        exhibit(bea, "Draft", 1, false);
        alex.chat("/vgallery exhibitions open Show");
        core().gui().panels().toggle(alex, "vote", true);
        alex.chat("/vgallery exhibitions tour Show");
        var values = core().placeholders();
        // Expected from the steps above: 2 of 50 motifs found, with one group complete and
        // rewarded. The second player owns 2 exhibitions, 1 of them published, with 1 vote from
        // the vote toggle.
        Map<String, String> album = Map.of("album_found", "2", "album_total", "50", "album_groups_complete", "1",
            "album_groups_rewarded", "1");
        Map<String, String> shows = Map.of("exhibitions_owned", "2", "exhibition_votes", "1", "exhibitions_published", "1");
        album.forEach((k, v) -> assertEquals(v, values.resolve(alex, "gallery_" + k), k));
        shows.forEach((k, v) -> assertEquals(v, values.resolve(bea, "gallery_" + k), k));
        assertEquals("true", values.resolve(alex, "gallery_touring"));
        // Turning album off empties only the album placeholders. Exhibition ones still resolve
        // until their own switch goes off, which also empties touring.
        config("album.enabled", false);
        album.keySet().forEach(k -> assertEquals("", values.resolve(alex, "gallery_" + k), k));
        assertEquals("2", values.resolve(bea, "gallery_exhibitions_owned"));
        config("exhibitions.enabled", false);
        shows.keySet().forEach(k -> assertEquals("", values.resolve(bea, "gallery_" + k), k));
        assertEquals("", values.resolve(alex, "gallery_touring"));
    }

    @Test
    void rankingsListOwnersInOrderNamedWhileOfflineAndGoWhenSwitchedOff() throws IOException {
        StubPlayer bea = host.server.join("Bea"), cy = host.server.join("Cy");
        exhibit(bea, "Show", 1, true);
        exhibit(cy, "Big", 3, true);
        alex.chat("/vgallery exhibitions open Show");
        core().gui().panels().toggle(alex, "vote", true);
        // Both owners go offline, so the ranking must still name them.
        host.server.quit(bea);
        host.server.quit(cy);
        var values = core().placeholders();
        // Votes rank in descending order, 1 before 0; the paintings ranking with limit 1 keeps
        // only the top owner with 3.
        assertEquals(List.of("Bea=1.0", "Cy=0.0"), rows(values.ranking("gallery", "votes", 10)));
        assertEquals(List.of("Cy=3.0"), rows(values.ranking("gallery", "paintings", 1)));
        config("rankings.enabled", false);
        assertEquals(List.of(), values.ranking("gallery", "votes", 10));
        assertEquals(List.of(), values.ranking("gallery", "paintings", 10));
    }

    static List<String> rows(List<RankingSource.Row> rows) {
        return rows.stream().map(r -> r.name() + "=" + r.value()).toList();
    }

    @Test
    void theFiveAreaFlagsAreRegisteredAndEveryCheckGoesThroughThem() {
        var area = core().area();
        // Only slideshows is WORLD-kind; the rest are PLAYER-kind.
        assertEquals(Map.of("change-paintings", AreaFlag.Kind.PLAYER, "painting-lock", AreaFlag.Kind.PLAYER,
            "slideshows", AreaFlag.Kind.WORLD, "paint-artworks", AreaFlag.Kind.PLAYER,
            "guided-tours", AreaFlag.Kind.PLAYER), area.registered());
        exhibit(alex, "Show", 2, false);
        StubPainting painting = hangApart(alex, "kebab");
        area.deny("change-paintings");
        alex.chat("/vgallery aztec");
        assertEquals(art("kebab"), painting.getArt());
        assertEquals(HERE, last(alex.messages()));
        area.deny("painting-lock");
        alex.chat("/vgallery lock");
        assertEquals(HERE, last(alex.messages()));
        area.deny("slideshows");
        alex.chat("/vgallery slideshow 10");
        // The WORLD-kind slideshow flag pauses the slideshow rather than refusing with HERE.
        assertTrue(last(alex.messages()).startsWith("Paused here"), last(alex.messages()));
        area.deny("guided-tours");
        alex.chat("/vgallery exhibitions tour Show");
        assertEquals(HERE, last(alex.messages()));
        area.allowAll();
        alex.chat("/vgallery aztec");
        assertEquals(art("aztec"), painting.getArt());
    }

    @Test
    void theTutorialIsRegisteredAtStartAndGoesWithItsSwitch() throws IOException {
        alex.chat("/vmenu tutorial");
        assertEquals("Tutorial: VystormGallery", last(alex.messages()));
        config("tutorial.enabled", false);
        alex.chat("/vmenu tutorial");
        assertEquals("No menu entry tutorial.", last(alex.messages()));
        config("tutorial.enabled", true);
        assertTrue(core().gui().ids(alex).contains("tutorial"));
    }

    /** Scrolls one hotbar slot on and returns the painting's motif afterwards. */
    static Art scroll(StubPlayer p, StubPainting painting) {
        // Wraps from slot 8 to 0.
        p.scroll((p.getInventory().getHeldItemSlot() + 1) % 9);
        return painting.getArt();
    }

    @Test
    void liteModeSelectsScrollsFlipsOnceEndsAndObeysAProtectionVeto() {
        // A fresh host in the temporary folder; every check below uses it and its joined player.
        host = new Host(other, null);
        StubPlayer bea = host.server.join("Bea");
        StubPainting painting = hang(bea, "kebab");
        // Right-click selects the painting; each scroll then moves to a different motif.
        bea.rightClick(painting);
        assertEquals("Scroll to change the painting. Look away or right-click again to keep it.", last(bea.messages()));
        Art first = scroll(bea, painting);
        assertNotEquals(art("kebab"), first);
        assertEquals(0, bea.getInventory().getHeldItemSlot());
        assertNotEquals(first, scroll(bea, painting));
        // A second right-click keeps the motif and ends the selection, so the next scroll leaves
        // it unchanged.
        bea.rightClick(painting);
        assertEquals("Painting kept.", last(bea.messages()));
        Art kept = painting.getArt();
        assertEquals(kept, scroll(bea, painting));
        // Sneak-right-click flips the motif once without starting a selection, so scrolling after
        // it changes nothing.
        bea.setSneaking(true);
        bea.rightClick(painting);
        bea.setSneaking(false);
        Art flipped = painting.getArt();
        assertNotEquals(kept, flipped);
        assertEquals(flipped, scroll(bea, painting));
        bea.rightClick(painting);
        // Turning 180 degrees ends the selection; looking back at the painting does not revive it.
        Location away = bea.getLocation();
        away.setYaw(away.getYaw() + 180);
        bea.move(away);
        Location centre = painting.getLocation();
        bea.lookAt(centre.getX(), centre.getY(), centre.getZ());
        assertEquals(flipped, scroll(bea, painting));
        bea.rightClick(painting);
        JavaPlugin guard = host.server.load(new JavaPlugin() { }, "Guard", "1.0", new File(other, "Guard"));
        host.server.enable(guard);
        // The cancelling listener is registered after the selecting click, so the unchanged motif
        // shows the veto is checked when the scroll would apply.
        host.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void veto(PlayerInteractEntityEvent event) {
                event.setCancelled(true);
            }
        }, guard);
        assertEquals(flipped, scroll(bea, painting));
    }
}

/*
 * Drives the painting gallery jobs end to end as players on the stub server: sneak flipping,
 * scroll selection, placing, the brush, motif commands, random, undo, locks, slideshows and
 * playlists, then protection probes and feature switches. Outcomes are read from the painting's
 * art, the newest action-bar or chat line, and the album string in the player's persistent data.
 * Timed tests sleep past the configured seconds before ticking the server.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Art;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.paper.StubPainting;
import standin.paper.StubPlayer;

/** The gallery jobs of issue 4, each driven through the plugin as the host starts it. */
class GalleryJobsTest extends HostTest {
    private String bar(StubPlayer p) {
        return last(p.actionBars());
    }

    private String said(StubPlayer p) {
        return last(p.messages());
    }

    private String album(StubPlayer p) {
        // The album is a string in the player's persistent data under the plugin's album key, and
        // it is null until something is recorded.
        return p.getPersistentDataContainer().get(new NamespacedKey(host.plugin, "album"), PersistentDataType.STRING);
    }

    private List<String> complete(String line) {
        // Completions are always asked as Alex.
        return host.server.getCommandMap().tabComplete(alex, line);
    }

    private void lookAway(StubPlayer p) {
        Location eye = p.getEyeLocation();
        // Turns the gaze five blocks along negative z from the eye, off the painting.
        p.lookAt(eye.getX(), eye.getY(), eye.getZ() - 5);
    }

    private static boolean scroll(StubPlayer p, int by) {
        // Picks the hotbar slot one step away, wrapping through the nine slots, and reports
        // whether the plugin cancelled the change.
        return p.scroll(Math.floorMod(p.getInventory().getHeldItemSlot() + by, 9)).isCancelled();
    }

    private static void look(StubPlayer p, StubPainting painting) {
        Location centre = painting.getLocation();
        p.lookAt(centre.getX(), centre.getY(), centre.getZ());
    }

    @Test
    void sneakFlipShowsTheNextCandidateAndRecordsIt() throws IOException {
        // Excluding plant leaves 49 of the 50 motifs, which is the total shown in the bar.
        config("excluded", List.of("plant"));
        StubPainting painting = hang(alex, "meditative");
        alex.setSneaking(true);
        // A sneaking right-click flips to the next candidate: meditative goes to Wasteland at
        // position 7 of 49, then to Graham at position 8, a 1×2.
        alex.rightClick(painting);
        assertEquals(art("wasteland"), painting.getArt());
        assertEquals("Wasteland (7/49, 1×1)", bar(alex));
        alex.rightClick(painting);
        assertEquals("Graham (8/49, 1×2)", bar(alex));
        assertTrue(album(alex).contains("minecraft:graham"));
        // undo restores the motif from before the last flip.
        alex.chat("/vgallery undo");
        assertEquals(art("wasteland"), painting.getArt());
        // In same-size mode, the next flip from Wasteland lands on Alban.
        config("mode", "same-size");
        alex.rightClick(painting);
        assertEquals(art("alban"), painting.getArt());
    }

    @Test
    void scrollSelectionStepsKeepsEndsAndCancels() throws IOException, InterruptedException {
        StubPainting painting = hang(alex, "kebab");
        // A plain right-click starts a selection.
        alex.rightClick(painting);
        assertEquals("Scroll to browse 50 motifs, right-click again to keep one.", bar(alex));
        // During a selection the scroll is cancelled, so the held slot stays 0 while the motif
        // moves forward and back.
        assertTrue(scroll(alex, 1));
        assertEquals(art("meditative"), painting.getArt());
        assertTrue(scroll(alex, -1));
        assertEquals(art("kebab"), painting.getArt());
        assertEquals(0, alex.getInventory().getHeldItemSlot());
        scroll(alex, 1);
        // Right-clicking again keeps the current motif and ends the selection, after which
        // scrolling is no longer cancelled.
        alex.rightClick(painting);
        assertEquals("Kept Meditative.", bar(alex));
        assertFalse(scroll(alex, 1));
        alex.rightClick(painting);
        // Looking away, walking 20 blocks off, or idling past the timeout each ends a selection on
        // the next tick.
        lookAway(alex);
        host.server.tick(1);
        assertEquals("Selection ended.", bar(alex));
        look(alex, painting);
        alex.rightClick(painting);
        alex.teleport(alex.getLocation().add(0, 0, -20));
        host.server.tick(1);
        assertEquals("Selection ended.", bar(alex));
        alex.teleport(alex.getLocation().add(0, 0, 20));
        look(alex, painting);
        config("scroll-timeout-seconds", 3);
        alex.rightClick(painting);
        alex.actionBars().clear();
        // The 3 s timeout is waited out in real time before the tick checks it.
        Thread.sleep(3100);
        host.server.tick(1);
        assertEquals("Selection ended.", bar(alex));
        alex.rightClick(painting);
        scroll(alex, 1);
        scroll(alex, 1);
        assertNotEquals(art("meditative"), painting.getArt());
        // cancel restores the motif kept before this selection and reports it.
        alex.chat("/vgallery cancel");
        assertEquals(art("meditative"), painting.getArt());
        assertEquals("Kept Meditative.", said(alex));
    }

    @Test
    void placingAPaintingRecordsItAndStartsASelection() {
        Location at = alex.getLocation().add(0, 1, 3);
        alex.placePainting(at, BlockFace.NORTH, art("pool"));
        // The album is written a tick after placing, not during the place event.
        assertNull(album(alex));
        host.server.tick(1);
        assertTrue(album(alex).contains("minecraft:pool"));
        assertEquals("Scroll to browse 50 motifs, right-click again to keep one.", bar(alex));
        // autoselect toggles whether placing starts a selection. While it is off, the placement is
        // still recorded but no bar appears.
        alex.chat("/vgallery autoselect");
        alex.actionBars().clear();
        alex.placePainting(at.add(5, 0, 0), BlockFace.NORTH, art("sea"));
        host.server.tick(2);
        assertTrue(album(alex).contains("minecraft:sea"));
        assertEquals(List.of(), alex.actionBars());
        alex.chat("/vgallery autoselect");
        alex.placePainting(at.add(5, 0, 0), BlockFace.NORTH, art("sea"));
        host.server.tick(1);
        assertNotNull(bar(alex));
    }

    @Test
    void brushCopiesAndPastesMotifs() {
        StubPainting source = hang(alex, "pool");
        alex.getInventory().setItemInMainHand(new ItemStack(Material.BRUSH));
        alex.rightClick(source);
        assertEquals("This brush holds no motif yet. Sneak and right-click a painting to copy one.", bar(alex));
        // A sneaking right-click copies the motif onto the brush and leaves the source untouched;
        // a plain one pastes it.
        alex.setSneaking(true);
        alex.rightClick(source);
        assertEquals("Copied The Pool to your brush.", bar(alex));
        assertEquals(art("pool"), source.getArt());
        alex.setSneaking(false);
        alex.teleport(alex.getLocation().add(6, 0, 0));
        StubPainting target = hang(alex, "kebab");
        alex.rightClick(target);
        assertEquals(art("pool"), target.getArt());
        ItemStack held = alex.getInventory().getItemInMainHand();
        // The brush's lore names the motif it holds.
        assertEquals(List.of("Motif: The Pool"), held.getItemMeta().lore().stream()
            .map(c -> PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(c, Locale.US))).toList());
    }

    @Test
    void motifCommandsSetTheNamedMotif() throws IOException {
        StubPainting painting = hang(alex, "kebab");
        // A bare motif name works as a subcommand.
        alex.chat("/vgallery pool");
        assertEquals(art("pool"), painting.getArt());
        alex.chat("/vgallery change minecraft:sea");
        assertEquals(art("sea"), painting.getArt());
        // Seaside is number 15 of 50, a 2×1.
        assertEquals("Seaside (15/50, 2×1)", bar(alex));
        // Excluded motifs become unknown to commands and drop out of completion.
        config("excluded", List.of("alban"));
        alex.chat("/vgallery change alban");
        assertEquals("Unknown motif: alban", said(alex));
        alex.chat("/vgallery nosuch");
        assertEquals("Unknown motif: nosuch", said(alex));
        List<String> names = complete("vgallery change ");
        assertTrue(names.contains("kebab") && !names.contains("alban"), names.toString());
        // Completion offers names without the minecraft namespace, and offers nothing to the
        // console.
        assertTrue(names.stream().noneMatch(n -> n.startsWith("minecraft:")), names.toString());
        assertEquals(List.of(), host.server.getCommandMap().tabComplete(host.server.getConsoleSender(), "vgallery change "));
        lookAway(alex);
        // With no painting in sight, the command refuses and the motif is unchanged.
        alex.chat("/vgallery change kebab");
        assertEquals("Look at a painting first.", said(alex));
        assertEquals(art("sea"), painting.getArt());
    }

    @Test
    void randomPutsUpAnotherMotif() {
        StubPainting painting = hang(alex, "kebab");
        alex.chat("/vgallery random");
        assertNotEquals(art("kebab"), painting.getArt());
        // The bar ends with the position over 50 and the new motif's width × height.
        assertTrue(bar(alex).endsWith("/50, " + painting.getArt().getBlockWidth() + "×" + painting.getArt().getBlockHeight() + ")"), bar(alex));
    }

    @Test
    void undoPutsBackTheReplacedMotif() {
        StubPainting painting = hang(alex, "kebab");
        // Undo holds one step: nothing at first, one restore after a change, then nothing again.
        alex.chat("/vgallery undo");
        assertEquals("Nothing to undo.", said(alex));
        alex.chat("/vgallery pool");
        alex.chat("/vgallery undo");
        assertEquals(art("kebab"), painting.getArt());
        assertEquals("Restored Kebab med tre pepperoni.", said(alex));
        alex.chat("/vgallery undo");
        assertEquals("Nothing to undo.", said(alex));
    }

    @Test
    void locksRefuseOthersAndCanBeHandedOver() {
        StubPainting painting = hang(alex, "kebab");
        alex.chat("/vgallery lock");
        assertEquals("Painting locked.", said(alex));
        StubPlayer bea = host.server.join("Bea");
        bea.teleport(bea.getLocation().add(1, 0, 0));
        look(bea, painting);
        bea.setSneaking(true);
        bea.rightClick(painting);
        bea.setSneaking(false);
        bea.rightClick(painting);
        // Bea tries nine changes in all: a sneak flip, a selection click, six commands and a brush
        // copy. Each is refused with the same bar, and the motif stays kebab.
        List.of("/vgallery pool", "/vgallery change pool", "/vgallery random", "/vgallery lock", "/vgallery slideshow 10",
            "/vgallery playlist add").forEach(bea::chat);
        bea.getInventory().setItemInMainHand(new ItemStack(Material.BRUSH));
        bea.setSneaking(true);
        bea.rightClick(painting);
        assertEquals(art("kebab"), painting.getArt());
        assertEquals(List.of("Locked by Alex."), bea.actionBars().stream().distinct().toList());
        assertEquals(9, bea.actionBars().size(), bea.messages().toString());
        // A break by Bea or by an explosion is cancelled, while Alex, who locked it, may still
        // break it.
        HangingBreakEvent byBea = new HangingBreakByEntityEvent(painting, bea);
        HangingBreakEvent blast = new HangingBreakEvent(painting, HangingBreakEvent.RemoveCause.EXPLOSION);
        HangingBreakEvent byAlex = new HangingBreakByEntityEvent(painting, alex);
        List.of(byBea, blast, byAlex).forEach(host.server.getPluginManager()::callEvent);
        assertTrue(byBea.isCancelled() && blast.isCancelled());
        assertFalse(byAlex.isCancelled());
        // After transfer, Alex is refused like any other player, and Bea can unlock and lock
        // again.
        alex.chat("/vgallery transfer Bea");
        alex.chat("/vgallery pool");
        assertEquals(art("kebab"), painting.getArt());
        bea.chat("/vgallery lock");
        assertEquals("Painting unlocked.", said(bea));
        bea.chat("/vgallery lock");
        alex.chat("/vgallery pool");
        assertEquals("Locked by Bea.", bar(alex));
        // An operator bypasses the lock.
        alex.setOp(true);
        alex.chat("/vgallery pool");
        assertEquals(art("pool"), painting.getArt());
    }

    @Test
    void slideshowChangesTheMotifWhileSomeoneIsNear() throws IOException, InterruptedException {
        StubPainting painting = hang(alex, "kebab");
        // 10 s is accepted as it is, but 1 s needs slideshow.min-seconds lowered first.
        alex.chat("/vgallery slideshow 10");
        assertTrue(alex.messages().contains("Slideshow on, every 10 s."), alex.messages().toString());
        config("slideshow.min-seconds", 1);
        alex.chat("/vgallery slideshow 1");
        // At 40 blocks away the second of waiting changes nothing; back in range it does.
        alex.teleport(alex.getLocation().add(0, 0, -40));
        Thread.sleep(1100);
        host.server.tick(20);
        assertEquals(art("kebab"), painting.getArt());
        alex.teleport(alex.getLocation().add(0, 0, 40));
        Thread.sleep(1100);
        host.server.tick(20);
        Art shown = painting.getArt();
        assertNotEquals(art("kebab"), shown);
        // The replacement is asserted to cover a single block.
        assertEquals(1, shown.getBlockWidth() * shown.getBlockHeight());
        alex.chat("/vgallery slideshow off");
        assertEquals("Slideshow off.", said(alex));
        Thread.sleep(1100);
        host.server.tick(20);
        assertEquals(shown, painting.getArt());
        // An unknown duration word answers with the usage.
        alex.chat("/vgallery slideshow soon");
        assertEquals("Usage: /vgallery slideshow [seconds|Nm|Nh|off]", said(alex));
    }

    @Test
    void playlistsListAndLimitTheSlideshow() throws IOException, InterruptedException {
        StubPainting painting = hang(alex, "kebab");
        // Each name gets its own reply, in order: two added and nosuch unknown.
        alex.chat("/vgallery playlist add bomb plant nosuch");
        assertEquals(List.of("Added to the playlist.", "Added to the playlist.", "Unknown motif: nosuch"),
            alex.messages().subList(alex.messages().size() - 3, alex.messages().size()));
        // With no name, the looked-at painting, kebab, is added, and first moves it to the front.
        alex.chat("/vgallery playlist add");
        alex.chat("/vgallery playlist first");
        assertEquals("Moved to the start of the playlist.", said(alex));
        alex.chat("/vgallery playlist list");
        assertEquals("Playlist (3):\n1. Kebab med tre pepperoni\n2. Target Successfully Bombed\n3. Paradisträd", said(alex));
        alex.chat("/vgallery playlist last");
        // list takes a page number; after last, kebab is third.
        alex.chat("/vgallery playlist list 1");
        assertTrue(said(alex).endsWith("3. Kebab med tre pepperoni"), said(alex));
        // remove with no name drops the looked-at kebab, leaving bomb and plant.
        alex.chat("/vgallery playlist remove");
        assertEquals("Removed from the playlist.", said(alex));
        config("slideshow.min-seconds", 1);
        alex.chat("/vgallery slideshow 1");
        List<Art> shown = new ArrayList<>();
        // With a 1 s slideshow, the painting cycles only through the playlist: bomb, plant, then
        // bomb again.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1100);
            host.server.tick(20);
            shown.add(painting.getArt());
        }
        assertEquals(List.of(art("bomb"), art("plant"), art("bomb")), shown);
        // Called directly so a named motif can be moved, and the reply names it.
        gallery().playlist().command(alex, painting, "first", "plant");
        assertEquals("Moved Plant to the start of the playlist.", said(alex));
        // clear opens a confirmation dialog first.
        alex.chat("/vgallery playlist clear");
        assertEquals("Clear playlist", core().dialogs().current(alex).title());
        core().dialogs().click(alex, "Confirm");
        assertTrue(alex.messages().contains("Playlist cleared."));
        alex.closeInventory();
        alex.chat("/vgallery playlist list");
        assertEquals("The playlist is empty.", said(alex));
    }

    /** Cancels every protection probe, as a protection plugin would. */
    public static final class Protector implements Listener {
        /**
         * Counts how many probes reached the listener.
         */
        int probes;

        @EventHandler
        public void onProbe(ProtectionProbe probe) {
            probes++;
            // Cancelling the probe is how another plugin vetoes a change.
            probe.setCancelled(true);
        }
    }

    @Test
    void otherPluginsProtectionStopsEveryChangePath() throws IOException {
        Protector protector = new Protector();
        host.server.getPluginManager().registerEvents(protector, host.core);
        StubPainting painting = hang(alex, "kebab");
        alex.setSneaking(true);
        alex.rightClick(painting);
        alex.setSneaking(false);
        alex.rightClick(painting);
        alex.scroll(1);
        alex.chat("/vgallery pool");
        alex.chat("/vgallery random");
        alex.chat("/vgallery slideshow 10");
        alex.chat("/vgallery playlist add");
        alex.getInventory().setItemInMainHand(new ItemStack(Material.BRUSH));
        alex.setSneaking(true);
        alex.rightClick(painting);
        assertEquals(art("kebab"), painting.getArt());
        assertNull(painting.getPersistentDataContainer().get(new NamespacedKey(host.plugin, "slideshow"), PersistentDataType.INTEGER));
        // At least seven probes fired and nothing changed: the art stays kebab and no slideshow
        // key is written to the painting.
        assertTrue(protector.probes >= 7, "probes: " + protector.probes);
        // With protection-check disabled, no probe is sent and the changes go through.
        config("protection-check.enabled", false);
        int before = protector.probes;
        alex.getInventory().setItemInMainHand(null);
        alex.rightClick(painting);
        alex.chat("/vgallery pool");
        assertEquals(art("pool"), painting.getArt());
        assertEquals(before, protector.probes);
    }

    @Test
    void switchedOffFeaturesAnswerFeatureOffAndLeaveCompletion() throws IOException {
        StubPainting painting = hang(alex, "kebab");
        // Maps each config switch to the subcommand it guards.
        Map<String, String> subs = Map.of("lock.enabled", "lock", "slideshow.enabled", "slideshow",
            "undo.enabled", "undo", "motif-menu.enabled", "random", "slideshow.playlists.enabled", "playlist",
            "select-on-place", "autoselect");
        // While a switch is off, its subcommand leaves completion and answers feature off;
        // switching it back restores completion.
        for (var sub : subs.entrySet()) {
            config(sub.getKey(), false);
            assertFalse(complete("vgallery ").contains(sub.getValue()), sub.getValue());
            alex.chat("/vgallery " + sub.getValue());
            assertEquals("This feature is switched off.", said(alex), sub.getValue());
            config(sub.getKey(), true);
            assertTrue(complete("vgallery ").contains(sub.getValue()), sub.getValue());
        }
        // gallery.enabled false silences every path (flips, selection, scroll, brush, placement
        // and commands), with no action bar at all.
        config("gallery.enabled", false);
        alex.setSneaking(true);
        alex.rightClick(painting);
        alex.setSneaking(false);
        alex.rightClick(painting);
        alex.scroll(1);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.BRUSH));
        alex.rightClick(painting);
        alex.placePainting(alex.getLocation().add(5, 1, 3), BlockFace.NORTH, art("kebab"));
        host.server.tick(2);
        alex.chat("/vgallery pool");
        assertEquals("This feature is switched off.", said(alex));
        assertEquals(art("kebab"), painting.getArt());
        assertEquals(List.of(), alex.actionBars());
    }
}

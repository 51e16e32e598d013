/*
 * Drives community painting through the running plugin: making canvases, painting and undoing with
 * the brush, per-viewer map rendering, approval and moderation commands, reports, frame
 * protection, recovery from a damaged store, and the collection, tools and screen editors. Helpers
 * set the scene and read results back. easel hangs a fresh canvas and puts the brush in hand, seen
 * renders the framed map for one viewer as pixel bytes, count tallies one byte code, and says and
 * console return only the messages a single command added. Tests tick the server, and in places
 * sleep, between a stroke and checking its pixels.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;

import host.Host;

import standin.paper.StubItemFrame;
import standin.paper.StubPlayer;

/** Issue 7: each community-painting job driven through the plugin as the host starts it. */
class PaintJobsTest extends HostTest {
    /**
     * Byte codes counted in rendered map pixels. A cleared canvas renders all 16384 (128×128)
     * pixels as WHITE, and the default brush paints RED.
     */
    static final byte WHITE = 34, RED = 0x77;

    /**
     * Spawns a north-facing frame one block up and three ahead of the player and turns the player
     * to its centre, so later right-clicks aim at it.
     */
    StubItemFrame frame(StubPlayer player) {
        Location at = player.getLocation().clone().add(0, 1, 3);
        StubItemFrame frame = host.world.spawnItemFrame(at, BlockFace.NORTH);
        Location c = frame.getLocation();
        player.lookAt(c.getX(), c.getY(), c.getZ());
        return frame;
    }

    /** A new canvas hung in a frame ahead of the player, with the brush in hand. */
    StubItemFrame easel(StubPlayer player) {
        // Order matters. The new command gives the canvas map and the feather brush. The map must
        // be held when the frame is right-clicked so that it goes into the frame, and only then is
        // the brush selected by scrolling to its slot.
        player.chat("/vgallery artworks new");
        StubItemFrame frame = frame(player);
        player.getInventory().setHeldItemSlot(slot(player, Material.FILLED_MAP));
        player.rightClick(frame);
        player.scroll(slot(player, Material.FEATHER));
        return frame;
    }

    /**
     * Returns the first inventory index holding that material, or -1 if none does.
     */
    static int slot(StubPlayer player, Material type) {
        ItemStack[] items = player.getInventory().getContents();
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == type) return i;
        return -1;
    }

    /**
     * Renders the frame's map for one viewer. The result can differ per viewer, which the approval
     * and hidden checks below rely on.
     */
    byte[] seen(StubItemFrame frame, StubPlayer viewer) {
        return host.server.render(((MapMeta) frame.getItem().getItemMeta()).getMapView(), viewer);
    }

    static long count(byte[] pixels, byte code) {
        long n = 0;
        for (byte b : pixels) if (b == code) n++;
        return n;
    }

    Path data(String path) {
        return host.plugin.getDataFolder().toPath().resolve(path);
    }

    @Test
    void canvasesComeFromTheCommandAndFromABlankMapInAFrame() throws Exception {
        // The command reports creation and hands over both the canvas map and the brush.
        alex.chat("/vgallery artworks new Sunset");
        assertEquals(List.of("Created Sunset.", "Put the canvas in an item frame to paint on it."), alex.messages().subList(alex.messages().size() - 2, alex.messages().size()));
        assertNotEquals(-1, slot(alex, Material.FILLED_MAP));
        assertNotEquals(-1, slot(alex, Material.FEATHER));
        StubItemFrame frame = frame(alex);
        // Right-clicking a frame with a stack of two blank maps turns one into a new canvas in the
        // frame and leaves one in hand. The default name counts on to Artwork 2.
        alex.getInventory().setItemInMainHand(new ItemStack(Material.MAP, 2));
        alex.rightClick(frame);
        assertEquals(Material.FILLED_MAP, frame.getItem().getType());
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        assertEquals(List.of("Created Artwork 2.", "Hold the brush and paint on the framed map."), alex.messages().subList(alex.messages().size() - 2, alex.messages().size()));
        // With the limit lowered to two, a third canvas is refused.
        config("painting.max-per-player", 2);
        alex.chat("/vgallery artworks new");
        assertEquals("You already have 2 artworks.", last(alex.messages()));
        // The brush command hands over another feather, which stacks with the first to make two.
        alex.chat("/vgallery artworks brush");
        assertEquals("Here is your brush.", last(alex.messages()));
        assertEquals(2, alex.getInventory().getItem(slot(alex, Material.FEATHER)).getAmount());
        // With empty-map-in-frame off, a blank map placed in a frame stays a plain map.
        config("painting.empty-map-in-frame", false);
        StubItemFrame other = host.world.spawnItemFrame(alex.getLocation().add(2, 1, 3), BlockFace.NORTH);
        alex.rightClick(other);
        assertEquals(Material.MAP, other.getItem().getType());
    }

    @Test
    void paintingDrawsUndoesChangesToolAndIsReadBackAfterARestart() throws Exception {
        StubItemFrame frame = easel(alex);
        assertEquals("Small brush ██  · sneak + right-click for tools", last(alex.actionBars()));
        // One right-click with the small brush paints 5 red pixels once three ticks have passed.
        alex.rightClick(frame);
        host.server.tick(3);
        assertEquals(5, count(seen(frame, alex), RED));
        Thread.sleep(250);
        // Sneaking turns left-click into undo, leaving no red and no further undo steps.
        alex.setSneaking(true);
        alex.leftClickAir();
        assertEquals("Undone (0 left).", last(alex.actionBars()));
        assertEquals(0, count(seen(frame, alex), RED));
        // While sneaking, scrolling switches the tool instead of the hotbar slot: the held slot
        // stays put and the bar now names the large brush.
        int held = alex.getInventory().getHeldItemSlot();
        alex.scroll(held + 1);
        assertEquals(held, alex.getInventory().getHeldItemSlot());
        assertEquals("Large brush ██ ", last(alex.actionBars()));
        // Unsneaked, a left-click paints with the large brush, covering 37 pixels.
        alex.setSneaking(false);
        Thread.sleep(40);
        alex.leftClickAir();
        host.server.tick(3);
        assertEquals(37, count(seen(frame, alex), RED));
        // Quitting saves the canvas as a PNG under artworks/, named by its id. The file may appear
        // after quit returns, so the loop polls up to 100 times, 10 ms apart, until it decodes
        // with 37 red pixels.
        host.server.quit(alex);
        Path png = data("artworks/" + firstId() + ".png");
        long saved = 0;
        for (int i = 0; i < 100 && saved != 37; i++, Thread.sleep(10))
            saved = Files.exists(png) ? count(ArtworkPng.read(Files.readAllBytes(png), PaintPalette.DEFAULT), RED) : 0;
        assertEquals(37, saved);
        // A fresh host on the same folder reads the artwork back: map 0 renders the same 37 pixels
        // for a newly joined Alex.
        host.close();
        host = new Host(dir.toFile(), "0.66.0");
        org.bukkit.map.MapView map = host.server.getMap(0);
        assertEquals(37, count(host.server.render(map, host.server.join("Alex")), RED));
    }

    /** The id of the first artwork listed in artworks.yml. */
    String firstId() {
        // Takes the first key of the artworks section; with a single artwork this is its id.
        return org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(data("artworks.yml").toFile())
            .getConfigurationSection("artworks").getKeys(false).iterator().next();
    }

    String console(String command) {
        // Records how many messages the console sender already has, dispatches the command, then
        // joins only the lines it added.
        List<String> out = host.server.getConsoleSender().messages();
        int from = out.size();
        host.server.dispatchCommand(host.server.getConsoleSender(), command);
        return String.join("\n", out.subList(from, out.size()));
    }

    @Test
    void mapsShowThePictureToTheArtistAndThePublishedPictureOrStatePatternToOthers() throws Exception {
        // With approval required, others see a pattern until approval. Bea's view has no red and
        // splits the 16384 pixels 8192 each between WHITE and code 33.
        config("painting.require-approval", true);
        StubItemFrame frame = easel(alex);
        alex.rightClick(frame);
        host.server.tick(3);
        StubPlayer bea = host.server.join("Bea");
        assertEquals(5, count(seen(frame, alex), RED));
        byte[] pending = seen(frame, bea);
        assertEquals(List.of(0L, 8192L, 8192L), List.of(count(pending, RED), count(pending, WHITE), count(pending, (byte) 33)));
        String id = firstId();
        // Submitting saves the canvas, and approving it from the console shows Alex's 5 red pixels
        // to Bea.
        alex.chat("/vgallery artworks submit");
        assertEquals("Saved.", last(alex.messages()));
        assertEquals("Approved Artwork 1 by Alex (visible).", console("vgallery artworks approve " + id));
        assertEquals(5, count(seen(frame, bea), RED));
        // After approval, Alex's undo changes only his own view; Bea keeps seeing the approved
        // picture.
        Thread.sleep(40);
        alex.setSneaking(true);
        alex.leftClickAir();
        host.server.tick(3);
        assertEquals(0, count(seen(frame, alex), RED));
        assertEquals(5, count(seen(frame, bea), RED));
        // Hiding swaps Bea's view for 8192 pixels each of codes 26 and 25. Deleting with confirm
        // leaves both players seeing the same map with no red.
        console("vgallery artworks hide " + id);
        byte[] hidden = seen(frame, bea);
        assertEquals(List.of(8192L, 8192L), List.of(count(hidden, (byte) 26), count(hidden, (byte) 25)));
        assertEquals("Deleted Artwork 1 by Alex.", console("vgallery artworks delete " + id + " confirm"));
        assertEquals(0, count(seen(frame, alex), RED));
        assertArrayEquals(seen(frame, alex), seen(frame, bea));
    }

    String says(StubPlayer player, String command) {
        int from = player.messages().size();
        player.chat(command);
        return String.join("\n", player.messages().subList(from, player.messages().size()));
    }

    @Test
    void approvalAndModerationAnswerModeratorsAndTheConsoleAndRefuseOthers() throws Exception {
        config("painting.require-approval", true);
        StubPlayer bea = host.server.join("Bea");
        // New canvases under approval come with a review notice. Commands accept the 8-character
        // prefix of the id.
        assertEquals("Created Sun.\nSubmit it when it is ready; a moderator reviews it before it shows in public.", says(bea, "/vgallery artworks new Sun"));
        String id = firstId(), s = id.substring(0, 8);
        // Approval is refused before submission even from the console, and Bea, without
        // permission, cannot approve.
        assertEquals("That is not valid.", console("vgallery artworks approve " + id));
        assertEquals("You can't do that here.", says(bea, "/vgallery artworks approve " + s));
        assertEquals("Saved.", says(bea, "/vgallery artworks submit " + s));
        // The moderate permission lets Alex approve. Each moderation command replies with the
        // artwork and its new state; line is the shared info prefix.
        alex.setPermission(PaintFeature.MODERATE, true);
        assertEquals("Approved Sun by Bea (visible).", says(alex, "/vgallery artworks approve " + s));
        String line = s + " Sun by Bea · 0 reports · ";
        assertEquals(line + "visible\nMap 0 · copies not allowed", says(alex, "/vgallery artworks info " + s));
        assertEquals("Hid Sun by Bea (hidden).", console("vgallery artworks hide " + s));
        assertEquals("Showed Sun by Bea (visible).", says(alex, "/vgallery artworks show " + s));
        assertEquals("Locked Sun by Bea (visible).", console("vgallery artworks lock " + s));
        assertEquals("Bea has 1 artworks:\n" + line + "locked", says(bea, "/vgallery artworks list"));
        assertEquals("Unlocked Sun by Bea (visible).", says(alex, "/vgallery artworks unlock " + s));
        assertEquals("Dismissed the reports on Sun by Bea (visible).", console("vgallery artworks dismiss " + s));
        assertEquals("Review (1)\n/vgallery artworks review 1 / 1\n" + line + "visible", console("vgallery artworks review"));
        // A ban carries its reason to Bea at once and again on her next new command.
        assertEquals("Bea may no longer publish artworks.", says(alex, "/vgallery artworks ban Bea spam"));
        assertEquals("You may not publish artworks: spam", last(bea.messages()));
        assertEquals("You may not publish artworks: spam", says(bea, "/vgallery artworks new"));
        assertEquals("Bea: spam (by Alex)", console("vgallery artworks bans"));
        assertEquals("Bea may publish artworks again.", console("vgallery artworks unban Bea"));
        assertEquals("Nobody is banned.", says(alex, "/vgallery artworks bans"));
        // From the console, delete by short id only asks for the full id plus confirm. A player
        // instead gets a dialog, and confirming moves the PNG into artworks/deleted.
        assertEquals("Delete Sun by Bea? Repeat with the full id " + id + " and confirm.", console("vgallery artworks delete " + s));
        says(alex, "/vgallery artworks delete " + s);
        assertEquals("Delete Sun by Bea (" + id + ")?", core().dialogs().current(alex).body());
        core().dialogs().click(alex, "Confirm");
        assertEquals("Deleted Sun by Bea.", last(alex.messages()));
        assertTrue(Files.exists(data("artworks/deleted/" + id + ".png")));
        assertEquals("Unknown artwork: " + s, console("vgallery artworks info " + s));
        // Restore takes the full id and brings back the same info.
        assertEquals("Saved.", says(alex, "/vgallery artworks restore " + id));
        assertEquals(line + "visible\nMap 0 · copies not allowed", console("vgallery artworks info " + s));
        // Every moderator action is refused to Bea. For the console, the bare command gives the
        // same output as list.
        for (String action : List.of("review", "info " + s, "hide " + s, "delete " + s, "ban Alex", "unban Bea", "bans", "restore " + id))
            assertEquals("You can't do that here.", says(bea, "/vgallery artworks " + action));
        assertEquals(console("vgallery artworks"), console("vgallery artworks list"));
    }

    /** Another player in front of the artwork frame, looking at it, with everyone else stepped back. */
    StubPlayer visitor(String name, StubItemFrame frame) {
        // Moves everyone online two blocks back before the new player joins, then turns the
        // newcomer to the frame's centre.
        for (StubPlayer other : host.server.getOnlinePlayers()) other.teleport(other.getLocation().add(0, 0, -2));
        StubPlayer visitor = host.server.join(name);
        Location c = frame.getLocation();
        visitor.lookAt(c.getX(), c.getY(), c.getZ());
        return visitor;
    }

    @Test
    void reportsKeepOnePerPlayerWithASnapshotTellModeratorsAndWaitOutTheCooldown() throws Exception {
        StubItemFrame frame = easel(alex);
        alex.rightClick(frame);
        host.server.tick(3);
        StubPlayer mod = host.server.join("Mod"), bea = visitor("Bea", frame);
        // Mod is an operator and receives report notices; Bea stands in front of the frame.
        mod.setOp(true);
        String id = firstId();
        // A report tells moderators the running count. It also saves a snapshot PNG per reporter
        // under artworks/reported/<id>/<uuid>.png, holding the 5 red pixels.
        assertEquals("Reported Artwork 1. Thank you.", says(bea, "/vgallery report ugly"));
        assertEquals("Artwork 1 by Alex (" + id.substring(0, 8) + ") was reported by Bea (1 reports).", last(mod.messages()));
        byte[] png = Files.readAllBytes(data("artworks/reported/" + id + "/" + bea.getUniqueId() + ".png"));
        assertEquals(5, count(ArtworkPng.read(png, PaintPalette.DEFAULT), RED));
        // A second report from Bea within the cooldown is refused.
        assertEquals("Please wait 10 s before reporting again.", says(bea, "/vgallery report again"));
        StubPlayer cy = visitor("Cy", frame);
        // Cy reports through the hub dialog, and Mod gets no new message for this second report.
        // The hub then drops Cy's report button, and info lists the reasons in report order.
        int told = mod.messages().size();
        cy.chat("/vgallery");
        core().dialogs().click(cy, "Report Artwork 1 by Alex");
        core().dialogs().submit(cy, "spam");
        assertEquals("Reported Artwork 1. Thank you.", last(cy.messages()));
        assertEquals(told, mod.messages().size());
        cy.chat("/vgallery");
        assertFalse(core().dialogs().current(cy).buttons().contains("Report Artwork 1 by Alex"));
        assertTrue(console("vgallery artworks info " + id).endsWith("Bea: ugly\nCy: spam"));
    }

    @Test
    void othersCannotTurnTakeDamageOrBreakAnArtworkFrameNorCopyIt() throws Exception {
        StubItemFrame frame = easel(alex);
        StubPlayer bea = visitor("Bea", frame);
        // Bea's right-click does not turn the frame; instead it tells her whose artwork the frame
        // holds.
        bea.rightClick(frame);
        assertEquals(org.bukkit.Rotation.NONE, frame.getRotation());
        assertEquals("This frame holds an artwork by Alex.", last(bea.actionBars()));
        var pm = host.server.getPluginManager();
        var hit = new org.bukkit.event.entity.EntityDamageByEntityEvent(bea, frame, org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1);
        var broken = new org.bukkit.event.hanging.HangingBreakByEntityEvent(frame, bea);
        var blast = new org.bukkit.event.hanging.HangingBreakEvent(frame, org.bukkit.event.hanging.HangingBreakEvent.RemoveCause.EXPLOSION);
        // Damage, breaking by Bea and an explosion are all cancelled.
        List.of(hit, broken, blast).forEach(pm::callEvent);
        assertTrue(hit.isCancelled() && broken.isCancelled() && blast.isCancelled());
        ItemStack art = frame.getItem();
        // A crafting grid holding the artwork and a blank map gets its result cleared.
        var grid = new standin.paper.StubCraftingInventory(null, org.bukkit.event.inventory.InventoryType.WORKBENCH);
        grid.setMatrix(new ItemStack[] {art, new ItemStack(Material.MAP)});
        grid.setResult(art.clone());
        bea.openInventory(grid);
        pm.callEvent(new org.bukkit.event.inventory.PrepareItemCraftEvent(grid, bea.getOpenInventory(), false));
        assertNull(grid.getResult());
        assertEquals("This artwork may not be copied.", last(bea.actionBars()));
        // On a cartography table, taking the copy is cancelled. With glass in place of the map,
        // Bea is told that copies need an empty map.
        var table = new standin.paper.StubInventory(null, org.bukkit.event.inventory.InventoryType.CARTOGRAPHY, 3, null);
        table.setItem(0, art);
        table.setItem(1, new ItemStack(Material.MAP));
        table.setItem(2, art.clone());
        bea.openInventory(table);
        assertTrue(bea.click(2, org.bukkit.event.inventory.ClickType.LEFT).isCancelled());
        table.setItem(1, new ItemStack(Material.GLASS_PANE));
        bea.click(2, org.bukkit.event.inventory.ClickType.LEFT);
        assertEquals("Artworks can only be copied with an empty map.", last(bea.actionBars()));
        // A crafter producing two copies is cancelled.
        ItemStack two = art.clone();
        two.setAmount(2);
        var crafter = new org.bukkit.event.block.CrafterCraftEvent(host.world.getBlockAt(5, 64, 5), two);
        pm.callEvent(crafter);
        assertTrue(crafter.isCancelled());
        // With protect-frames off, Bea can turn the frame one step.
        config("painting.protect-frames", false);
        bea.closeInventory();
        bea.rightClick(frame);
        assertEquals(org.bukkit.Rotation.CLOCKWISE_45, frame.getRotation());
    }

    @Test
    void aDamagedStoreIsReadOnlyUntilRepairedAndReloaded() throws Exception {
        // Paints once, shuts down, then breaks artworks.yml by inserting "[oops" after artist:
        // before restarting.
        alex.rightClick(easel(alex));
        host.server.tick(3);
        host.close();
        String good = Files.readString(data("artworks.yml"));
        Files.writeString(data("artworks.yml"), good.replace("artist:", "artist: [oops"));
        List<String> log = new java.util.ArrayList<>();
        // This handler on the VystormGallery logger collects messages only during the restart.
        var handler = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord r) { log.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        java.util.logging.Logger.getLogger("VystormGallery").addHandler(handler);
        host = new Host(dir.toFile(), "0.66.0");
        java.util.logging.Logger.getLogger("VystormGallery").removeHandler(handler);
        alex = host.server.join("Alex");
        org.bukkit.map.MapView map = host.server.getMap(0);
        assertTrue(log.contains("Painting: artworks.yml could not be read; artworks are read-only until repaired and reloaded."), log::toString);
        // While damaged, the store refuses new canvases and the map renders without red.
        assertEquals("Artworks are unavailable right now.", says(alex, "/vgallery artworks new"));
        assertEquals(0, count(host.server.render(map, alex), RED));
        // Restoring the file and reloading brings back the 5 red pixels and allows new canvases,
        // numbered Artwork 2.
        Files.writeString(data("artworks.yml"), good);
        console("vgallery reload");
        assertEquals(5, count(host.server.render(map, alex), RED));
        assertEquals("Created Artwork 2.", says(alex, "/vgallery artworks new").lines().findFirst().orElseThrow());
    }

    String shortId(StubPlayer artist, String name) {
        // Returns the first 8 characters of the artist's list line naming that artwork, since each
        // line starts with the id prefix.
        return says(artist, "/vgallery artworks list").lines().filter(l -> l.contains(" " + name + " by ")).findFirst().orElseThrow().substring(0, 8);
    }

    @Test
    void theCollectionPanelListsRenamesTogglesCopiesSubmitsDeletesAndOpensTheTools() throws Exception {
        config("painting.require-approval", true);
        alex.chat("/vgallery artworks new Sun");
        alex.chat("/vgallery artworks new Moon");
        var panels = core().gui().panels();
        alex.chat("/vgallery artworks");
        // The panel lists each artwork with its state and copy setting. Selecting Moon, renaming
        // it Night, allowing copies and submitting updates the detail texts and hides the submit
        // button.
        assertEquals(List.of("My artworks (2/5)", "Pick an artwork or create a new one.", "Sun", "pending", "not allowed", "Moon"), panels.texts(alex).subList(0, 6));
        assertTrue(panels.select(alex, "artworks", shortId(alex, "Moon")).success());
        assertTrue(panels.input(alex, "name", "Night").success());
        assertTrue(panels.toggle(alex, "copies", true).success());
        assertTrue(panels.click(alex, "submit").success());
        assertEquals(List.of("Night", "State", "pending"), panels.texts(alex).subList(8, 11));
        assertTrue(panels.texts(alex).contains("allowed") && !panels.texts(alex).contains("Submit for review"));
        // Copy hands over a copy and closes the panel.
        panels.click(alex, "copy");
        assertEquals("Here is a copy of Night.", last(alex.messages()));
        assertNull(panels.view(alex));
        alex.chat("/vgallery artworks");
        panels.select(alex, "artworks", shortId(alex, "Night"));
        // Delete confirms through a dialog, after which the count drops to 1 of 5.
        panels.click(alex, "delete");
        assertEquals("Delete Night for good?", core().dialogs().current(alex).body());
        core().dialogs().click(alex, "Confirm");
        assertEquals("My artworks (1/5)", panels.texts(alex).getFirst());
        assertEquals("Bea has 0 artworks:", says(host.server.join("Bea"), "/vgallery artworks list"));
        panels.click(alex, "tools");
        assertEquals("Tools", panels.texts(alex).getFirst());
        // In chest form, slot 0 opens Sun's chest, and slot 13 there opens the tools chest titled
        // Tools 2/7.
        panels.unsupported(alex, true);
        alex.chat("/vgallery artworks");
        assertEquals("My artworks (1/5)", plain(alex.getOpenInventory().getTopInventory()));
        alex.click(0, org.bukkit.event.inventory.ClickType.LEFT);
        host.server.tick();
        assertEquals("Sun", plain(alex.getOpenInventory().getTopInventory()));
        alex.click(13, org.bukkit.event.inventory.ClickType.LEFT);
        host.server.tick();
        assertEquals("Tools 2/7", plain(alex.getOpenInventory().getTopInventory()));
    }

    static String plain(org.bukkit.inventory.Inventory chest) {
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(((standin.paper.StubInventory) chest).title());
    }

    @Test
    void theToolsPanelAndChestSetToolMirrorColourAndUndoRedoPickAndClear() throws Exception {
        StubItemFrame frame = easel(alex);
        // grey is the colour code that the tool buttons below select.
        byte grey = 116;
        alex.chat("/vgallery artworks tools");
        var panels = core().gui().panels();
        // Sets the pencil with mirror on and presses both the c- and r- buttons for grey; one
        // right-click then paints 2 grey pixels.
        assertTrue(panels.choose(alex, "tool", "PENCIL").success());
        assertTrue(panels.toggle(alex, "mirror", true).success());
        assertTrue(panels.click(alex, "c-" + grey).success());
        assertTrue(panels.click(alex, "r-" + grey).success());
        alex.rightClick(frame);
        host.server.tick(3);
        assertEquals(2, count(seen(frame, alex), grey));
        alex.chat("/vgallery artworks tools");
        // Undo and redo remove and restore both pixels.
        panels.click(alex, "undo");
        assertEquals(0, count(seen(frame, alex), grey));
        panels.click(alex, "redo");
        assertEquals(2, count(seen(frame, alex), grey));
        // Clear confirms through a dialog and leaves all 16384 pixels WHITE; pick closes the
        // panel.
        panels.click(alex, "clear");
        core().dialogs().click(alex, "Confirm");
        assertEquals("Cleared Artwork 1.", last(alex.messages()));
        assertEquals(16384, count(seen(frame, alex), WHITE));
        panels.click(alex, "pick");
        assertNull(panels.view(alex));
        // In chest form, slot 7 marks Picker as current, the tool just chosen, and clicking slot 0
        // makes Pencil current.
        panels.unsupported(alex, true);
        alex.chat("/vgallery artworks tools");
        assertEquals("Picker (current)", plain(alex.getOpenInventory().getTopInventory().getItem(7)));
        alex.click(0, org.bukkit.event.inventory.ClickType.LEFT);
        host.server.tick();
        assertEquals("Pencil (current)", plain(alex.getOpenInventory().getTopInventory().getItem(0)));
    }

    static String plain(ItemStack item) {
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }

    @Test
    void theScreenEditorPaintsThroughItsInputsAndCloses() throws Exception {
        StubItemFrame frame = easel(alex);
        alex.chat("/vgallery artworks");
        // The collection panel's screen button opens a screen session for the canvas.
        core().gui().panels().click(alex, "screen");
        var screens = core().gui().screens();
        var session = screens.session(alex);
        screens.clickWidget(alex, "tool-brush_large", false);
        var canvas = session.layout().widgets().stream().filter(w -> w.id.equals("canvas")).findFirst().orElseThrow();
        // After selecting the large brush, a click at the canvas widget's horizontal centre and a
        // quarter of the way down paints. The wait and ticks let the stroke reach the map.
        screens.clickAt(alex, canvas.x + canvas.w / 2, canvas.y + canvas.h / 4, true);
        Thread.sleep(150);
        host.server.tick(3);
        // The status names the tool and colour. The framed map and the first 16384 bytes of the
        // session's canvas map both hold 37 red pixels, and close ends the session.
        assertEquals("Large brush #0D0D0D ", session.text("status"));
        assertEquals(37, count(seen(frame, alex), RED));
        assertEquals(37, count(java.util.Arrays.copyOf(session.map("canvas"), 16384), RED));
        screens.clickWidget(alex, "close", false);
        assertFalse(session.isOpen());
        assertNull(screens.session(alex));
    }
}

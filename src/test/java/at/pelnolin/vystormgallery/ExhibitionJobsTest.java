/*
 * Drives exhibitions and guided tours end to end as players on the stub server. It covers commands
 * and their replies, tab completion, chest menus, panels and the YAML files the plugin writes.
 * Helpers send a command and read back the newest chat line, aim players at entities, and read the
 * open inventory as plain text. show() builds the shared two-world fixture that the tour tests
 * walk. State must survive a Host rebuilt on the same directory, and a reload of an unparsable
 * file must keep what was loaded before.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import host.Host;
import standin.paper.StubInventory;
import standin.paper.StubPainting;
import standin.paper.StubPlayer;
import standin.paper.StubWorld;

/** Issue 6: exhibitions and guided tours, each job driven as a player through the plugin as the host starts it. */
class ExhibitionJobsTest extends HostTest {
    /**
     * A reply is read as the newest entry in the player's message log, so a command that says
     * nothing returns whatever was said before it.
     */
    String ex(StubPlayer p, String args) {
        p.chat("/vgallery exhibitions " + args);
        return last(p.messages());
    }

    /**
     * Completion goes through the server's command map with the line after the slash, as a client
     * would send it.
     */
    List<String> complete(StubPlayer p, String line) {
        return host.server.getCommandMap().tabComplete(p, "vgallery exhibitions " + line);
    }

    /**
     * Loads the file fresh from the plugin's data folder on each call, so assertions see what the
     * plugin last saved to disk.
     */
    YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(host.plugin.getDataFolder(), name));
    }

    void look(StubPlayer p, Entity e) {
        // Aims at the bounding-box centre so the player's ray meets the middle of the entity.
        var c = e.getBoundingBox().getCenter();
        p.lookAt(c.getX(), c.getY(), c.getZ());
    }

    void go(StubPlayer p, StubWorld w, double x, double z) {
        // Height is fixed at 64 for every stand point.
        p.move(new Location(w, x, 64, z));
    }

    /** Clicks a slot of the open chest and lets the deferred action run. */
    void slot(StubPlayer p, int slot, boolean shift) {
        p.click(slot, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT);
        host.server.tick(1);
    }

    String name(StubPlayer p, int slot) {
        var item = p.getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot gives null. The display name is rendered through the global translator in
        // US English before flattening, so translated names compare as English text.
        return item == null ? null : PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(item.getItemMeta().displayName(), Locale.US));
    }

    String title(StubPlayer p) {
        // The title is reachable only through the stub inventory type.
        return PlainTextComponentSerializer.plainText().serialize(((StubInventory) p.getOpenInventory().getTopInventory()).title());
    }

    List<String> lore(StubPlayer p, int slot) {
        return p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().lore().stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    String id(String name) {
        // Finds the stored key of the exhibition whose name field matches; if no exhibition has
        // that name, orElseThrow fails the test.
        return file("exhibitions.yml").getConfigurationSection("exhibitions").getValues(false).entrySet().stream()
                .filter(e -> name.equals(((ConfigurationSection) e.getValue()).getString("name"))).findFirst().orElseThrow().getKey();
    }

    /** Walks to each stop (all hang three blocks ahead of a world's spawn), faces it and asks for the next one. */
    void walk(StubPlayer p, StubPainting... stops) {
        for (StubPainting stop : stops) {
            // Each stop is reached from the spawn point of its own world, so stops in another
            // world work too.
            go(p, (StubWorld) stop.getWorld(), 0.5, 0.5);
            look(p, stop);
            ex(p, "next");
        }
    }

    /** Alex's published two-stop show "Show": kebab ahead of the spawn, aztec in world "far". */
    StubPainting[] show() {
        ex(alex, "create Show");
        StubPainting first = hang(alex, "kebab");
        ex(alex, "add Show");
        StubWorld far = host.server.createWorld("far");
        go(alex, far, 0.5, 0.5);
        // Three blocks ahead of the far world's spawn, matching where walk stands the player.
        StubPainting second = far.spawnPainting(new Location(far, 0, 65, 3), BlockFace.NORTH, art("aztec"));
        look(alex, second);
        ex(alex, "add Show");
        // This caption belongs to the aztec stop and later shows as "de_aztec - Far away".
        ex(alex, "caption Show Far away");
        assertEquals("Saved.", ex(alex, "publish Show"));
        // Moves Alex 40 blocks off in the main world once the show is built.
        go(alex, host.world, 40.5, 40.5);
        return new StubPainting[] {first, second};
    }

    @Test
    void commandActionsAnswerAndComplete() throws Exception {
        assertEquals("Saved.", ex(alex, "create Show"));
        // Nothing is looked at yet, so add answers with a hint instead of Saved.
        assertEquals("Look at a painting you may add.", ex(alex, "add Show"));
        StubPainting kebab = hang(alex, "kebab");
        assertEquals("Saved.", ex(alex, "add Show"));
        // A new artwork is made and the item frame right-clicked; the entry added next is the one
        // whose motif starts with gallery:.
        alex.chat("/vgallery artworks new");
        var frame = host.world.spawnItemFrame(new Location(host.world, 3, 65, 3), BlockFace.NORTH);
        look(alex, frame);
        alex.rightClick(frame);
        assertEquals("Saved.", ex(alex, "add Show"));
        assertEquals("Caption saved.", ex(alex, "caption Show A framed one"));
        assertEquals("Saved.", ex(alex, "title Show A fine view"));
        assertEquals("Saved.", ex(alex, "description Show Two works"));
        // Swaps the two entries, so the framed artwork becomes index 0 and kebab index 1, as the
        // saved file shows below.
        assertEquals("Saved.", ex(alex, "move Show 2 1"));
        assertEquals("Saved.", ex(alex, "publish Show"));
        // Unpublishing needs the moderate permission; without it the reply is a refusal.
        assertEquals("You can't do that here.", ex(alex, "unpublish Show rude"));
        alex.setPermission("vystormgallery.paint.moderate", true);
        // For unpublish, completion offers stored ids rather than names, one per exhibition here,
        // and the command takes that id.
        List<String> ids = complete(alex, "unpublish ");
        assertEquals(1, ids.size());
        assertEquals("Saved.", ex(alex, "unpublish " + ids.getFirst() + " rude"));
        assertEquals("Saved.", ex(alex, "publish Show"));
        // Published again and then hidden, so the file must hold published false.
        assertEquals("Saved.", ex(alex, "hide Show"));
        var shows = file("exhibitions.yml").getConfigurationSection("exhibitions");
        var saved = shows.getConfigurationSection(ids.getFirst());
        assertEquals(List.of("A fine view", "Two works", false), List.of(saved.getString("title"), saved.getString("description"), saved.getBoolean("published")));
        assertTrue(((String) saved.getMapList("paintings").get(0).get("motif")).startsWith("gallery:"));
        assertEquals(kebab.getUniqueId().toString(), saved.getMapList("paintings").get(1).get("entity"));
        // Subcommands complete by prefix in the plugin's own order, and names match regardless of
        // case, so "s" finds "Show".
        assertEquals(List.of("create", "caption"), complete(alex, "c"));
        assertEquals(List.of("Show"), complete(alex, "open s"));
        ex(alex, "delete Show");
        // Deleting waits for the confirmation dialog; only the click produces Saved.
        core().dialogs().click(alex, "Confirm");
        assertEquals("Saved.", last(alex.messages()));
        assertEquals(List.of(), complete(alex, "open "));
    }

    @Test
    void limitsAndBadInputAnswerWithTheirResult() throws Exception {
        // Both limits are 1, so the second exhibition and the second painting get the same limit
        // message.
        config("exhibitions.max-per-owner", 1);
        config("exhibitions.max-paintings", 1);
        // A dot is not allowed in an exhibition name.
        assertEquals("That is not valid.", ex(alex, "create bad.name"));
        ex(alex, "create Show");
        assertEquals("Limit reached: 1 exhibitions, 1 paintings each.", ex(alex, "create Other"));
        assertEquals("The exhibition has no paintings.", ex(alex, "publish Show"));
        // caption needs a looked-at painting first, and then one that belongs to the exhibition.
        assertEquals("Look at a painting first.", ex(alex, "caption Show hi"));
        hang(alex, "kebab");
        assertEquals("That painting is not part of this exhibition.", ex(alex, "caption Show hi"));
        ex(alex, "add Show");
        look(alex, host.world.spawnPainting(new Location(host.world, -3, 65, 3), BlockFace.NORTH, art("aztec")));
        assertEquals("Limit reached: 1 exhibitions, 1 paintings each.", ex(alex, "add Show"));
        // A section sign in a title is rejected.
        assertEquals("That is not valid.", ex(alex, "title Show §bad"));
        // With only one painting there is no position 2 to move to.
        assertEquals("That is not valid.", ex(alex, "move Show 1 2"));
        assertEquals("No such exhibition.", ex(alex, "hide Nope"));
        // A tour needs two stops, and this show can hold only one.
        assertEquals("This exhibition needs at least two paintings for a tour.", ex(alex, "tour Show"));
    }

    @Test
    void exhibitionsVotesAndCaptionsSurviveARestartAndReload() throws Exception {
        show();
        ex(alex, "create Empty");
        StubPlayer bea = host.server.join("Bea");
        // Marks Bea's client as lacking panel support, so chest menus open instead.
        core().gui().panels().unsupported(bea, true);
        ex(bea, "open Show");
        // For a visitor, slot 52 of an opened show answers Saved. After the restart the list
        // counts this as one vote.
        slot(bea, 52, false);
        assertEquals("Saved.", last(bea.messages()));
        host.close();
        // A new Host on the same data directory acts as a server restart, so players must rejoin
        // and be set up again.
        host = new Host(dir.toFile(), "0.66.0");
        alex = host.server.join("Alex");
        bea = host.server.join("Bea");
        core().gui().panels().unsupported(bea, true);
        // An empty argument opens the exhibition list.
        ex(bea, "");
        assertEquals("2 paintings · 1 votes", lore(bea, 0).getFirst());
        core().gui().panels().unsupported(alex, true);
        ex(alex, "open Show");
        // Slot 1 is the second stop, the aztec painting. Submitting its caption dialog as it
        // stands saves the caption again.
        slot(alex, 1, false);
        core().dialogs().click(alex, "Submit");
        assertEquals("Caption saved.", last(alex.messages()));
        // Creation order survives the restart.
        assertEquals(List.of("Show", "Empty"), complete(alex, "open "));
        String id = id("Show");
        // Captions live in tours.yml under show-captions, keyed by exhibition id, and only the
        // aztec stop has one.
        assertEquals(List.of("Far away"), List.copyOf(file("tours.yml").getConfigurationSection("show-captions." + id).getValues(false).values()));
        YamlConfiguration yaml = file("exhibitions.yml");
        // The title is edited on disk, and a reload shows the change without a restart.
        yaml.set("exhibitions." + id + ".title", "Renamed");
        yaml.save(new File(host.plugin.getDataFolder(), "exhibitions.yml"));
        host.server.dispatchCommand(host.server.getConsoleSender(), "vgallery reload");
        ex(bea, "");
        assertEquals("Renamed", name(bea, 0));
        // Writes YAML that cannot be parsed. After the reload the list still shows Renamed, so a
        // failed load keeps the data already in memory.
        java.nio.file.Files.writeString(new File(host.plugin.getDataFolder(), "exhibitions.yml").toPath(), "exhibitions: [");
        host.server.dispatchCommand(host.server.getConsoleSender(), "vgallery reload");
        ex(bea, "");
        assertEquals("Renamed", name(bea, 0));
    }

    @Test
    void chestMenusRunEveryButton() {
        core().gui().panels().unsupported(alex, true);
        ex(alex, "");
        // In the list, slot 49 is Create, and its dialog takes the name.
        assertEquals("Create", name(alex, 49));
        slot(alex, 49, false);
        core().dialogs().submit(alex, "Show");
        assertEquals("Show", name(alex, 0));
        slot(alex, 0, false);
        hang(alex, "kebab");
        // In an opened show, slot 46 adds the looked-at painting, 47 edits the title and 49 the
        // description.
        slot(alex, 46, false);
        assertEquals("Kebab med tre pepperoni", name(alex, 0));
        slot(alex, 47, false);
        core().dialogs().submit(alex, "Nice");
        slot(alex, 49, false);
        core().dialogs().submit(alex, "About it");
        look(alex, host.world.spawnPainting(new Location(host.world, -3, 65, 3), BlockFace.NORTH, art("aztec")));
        slot(alex, 46, false);
        // Slot 50 toggles publishing and now reads Hide, and slot 52 offers the tour.
        slot(alex, 50, false);
        assertEquals(List.of("Nice", "Hide", "Start tour"), List.of(title(alex), name(alex, 50), name(alex, 52)));
        // A plain click on a stop edits its caption. A shift click removes the stop after
        // confirmation, leaving slot 1 empty.
        slot(alex, 0, false);
        core().dialogs().submit(alex, "First stop");
        assertEquals("Caption saved.", last(alex.messages()));
        slot(alex, 1, true);
        core().dialogs().click(alex, "Confirm");
        assertNull(name(alex, 1));
        // Slot 48 goes back to the list, whose lore gives the painting count, the description and
        // the visibility.
        slot(alex, 48, false);
        assertEquals(List.of("1 paintings · 0 votes", "About it", "Public"), lore(alex, 0));
        // Alex still looks at aztec, so this re-adds it, giving Bea's tour two stops.
        ex(alex, "add Show");
        go(alex, host.world, 40, 40);
        StubPlayer bea = host.server.join("Bea");
        core().gui().panels().unsupported(bea, true);
        // Bea's exhibition is also named Show, so opening by that name lists both matches as title
        // and owner.
        ex(bea, "create Show");
        ex(bea, "open Show");
        assertEquals(List.of("Nice — Alex", "Show — Bea"), List.of(name(bea, 0), name(bea, 1)));
        slot(bea, 0, false);
        // For a visitor, slot 52 votes and slot 50 starts the tour.
        slot(bea, 52, false);
        assertEquals("Saved.", last(bea.messages()));
        slot(bea, 50, false);
        assertEquals("Tour of Nice started: 2 stops.", last(bea.messages()));
        ex(alex, "");
        slot(alex, 0, false);
        // Slot 51 deletes after confirmation and returns to the list.
        slot(alex, 51, false);
        core().dialogs().click(alex, "Confirm");
        assertEquals(List.of("Saved.", "Exhibitions"), List.of(last(alex.messages()), title(alex)));
    }

    @Test
    void tourGuidesToEachStopAndRewardsOnce() {
        StubPainting[] stops = show();
        StubPlayer bea = host.server.join("Bea");
        // Bea starts at z -12, and the first stop at (0, 65, 3) is 15 blocks away along z, which
        // the bar reports after the update ticks.
        go(bea, host.world, 0.5, -12);
        assertEquals("Tour of Show started: 2 stops.", ex(bea, "tour Show"));
        host.server.tick(10);
        assertEquals("Stop 1/2: 15 blocks to 0, 65, 3", last(bea.actionBars()));
        go(bea, host.world, 0.5, 0.5);
        look(bea, stops[0]);
        host.server.tick(10);
        // Standing at the stop and facing it, the bar asks for next instead of giving a distance.
        assertEquals("Face the painting and use /vgallery exhibitions next.", last(bea.actionBars()));
        assertEquals("Stop 1/2: Kebab med tre pepperoni", ex(bea, "next"));
        host.server.tick(10);
        // The second stop lies in another world, so only that world's name is given.
        assertEquals("Stop 2/2 is in far.", last(bea.actionBars()));
        walk(bea, stops[1]);
        List<String> said = bea.messages();
        // The stop line joins the motif name and the caption, and finishing grants 50 XP.
        assertEquals(List.of("Stop 2/2: de_aztec - Far away", "You finished the tour of Show.", "You earned 50 XP."), said.subList(said.size() - 3, said.size()));
        assertEquals(50, bea.getTotalExperience());
        // Bea's second run and Alex's run both finish, but the totals stay 50 and 0: Bea is
        // rewarded once and Alex not at all.
        ex(bea, "tour Show");
        walk(bea, stops);
        assertEquals("You finished the tour of Show.", last(bea.messages()));
        go(bea, host.world, 20, 20);
        ex(alex, "tour Show");
        walk(alex, stops);
        assertEquals("You finished the tour of Show.", last(alex.messages()));
        assertEquals(List.of(50, 0), List.of(bea.getTotalExperience(), alex.getTotalExperience()));
    }

    @Test
    void tourResumesAfterRejoinAndSkippingForfeitsTheReward() {
        StubPainting[] stops = show();
        StubPlayer bea = host.server.join("Bea");
        ex(bea, "tour Show");
        walk(bea, stops[0]);
        // Quitting mid-tour suspends it, and after rejoining it stays inactive until resume.
        host.server.quit(bea);
        host.server.join("Bea");
        List<String> said = bea.messages();
        // The resume hint is sent as the second-to-last message.
        assertEquals("Use /vgallery exhibitions resume to continue later.", said.get(said.size() - 2));
        assertEquals("You are not on a tour.", ex(bea, "next"));
        assertEquals("Face the painting and use /vgallery exhibitions next.", ex(bea, "resume"));
        // quiet turns the guidance bars off, so moving and ticking adds none.
        assertEquals("/vgallery exhibitions quiet · ✓", ex(bea, "quiet"));
        int bars = bea.actionBars().size();
        go(bea, host.world, 9, 9);
        host.server.tick(20);
        assertEquals(bars, bea.actionBars().size());
        ((StubWorld) stops[1].getWorld()).remove(stops[1]);
        // With the second painting removed, its stop cannot be found, and next points to skip.
        assertEquals("This stop is not available; use /vgallery exhibitions skip.", ex(bea, "next"));
        // Skipping still finishes the tour but forfeits the reward, leaving 0 XP.
        assertEquals("You finished the tour of Show.", ex(bea, "skip"));
        assertEquals(0, bea.getTotalExperience());
        ex(bea, "tour Show");
        // stop-tour ends a running tour and answers differently when none is running.
        assertEquals("Tour ended.", ex(bea, "stop-tour"));
        assertEquals("You are not on a tour.", ex(bea, "stop-tour"));
    }

    @Test
    void panelsBrowseAndManageExhibitions() {
        var panels = core().gui().panels();
        // Nine earlier exhibitions push the tenth, Show, onto the second browse page.
        for (int i = 0; i < 9; i++) ex(alex, "create S" + i);
        ex(alex, "");
        // Panels are addressed by tab id and component id, and submit passes the form fields by
        // name.
        panels.tab(alex, "exhibition-tabs", "create");
        panels.submit(alex, "create", Map.of("name", "Show"));
        assertEquals("Saved.", last(alex.messages()));
        panels.tab(alex, "exhibition-tabs", "browse");
        panels.click(alex, "next");
        assertEquals(List.of("Exhibitions", "Show"), List.of(panels.texts(alex).getFirst(), panels.texts(alex).get(4)));
        panels.click(alex, "previous");
        // filter asks for text through a dialog; "Sh" keeps Show and adds a Clear filter entry.
        panels.click(alex, "filter");
        core().dialogs().submit(alex, "Sh");
        assertEquals(List.of("Show", "Clear filter"), List.of(panels.texts(alex).get(4), panels.texts(alex).get(13)));
        // Selection uses the exhibition id, not the name.
        panels.select(alex, "exhibitions", id("Show"));
        panels.click(alex, "open");
        panels.tab(alex, "exhibition-tabs", "manage");
        hang(alex, "kebab");
        // add takes whichever painting Alex looks at: first kebab, then aztec.
        panels.click(alex, "add");
        StubPainting aztec = host.world.spawnPainting(new Location(host.world, -3, 65, 3), BlockFace.NORTH, art("aztec"));
        look(alex, aztec);
        panels.click(alex, "add");
        panels.submit(alex, "edit-title", Map.of("title", "Nice"));
        panels.submit(alex, "edit-description", Map.of("description", "About it"));
        panels.toggle(alex, "published", true);
        assertEquals(List.of("Nice", "About it", "Public", "Paintings", "2"), panels.texts(alex).subList(0, 5));
        panels.tab(alex, "exhibition-tabs", "paintings");
        // Paintings are selected by entity UUID, and the caption edit then opens a dialog.
        panels.select(alex, "paintings", aztec.getUniqueId().toString());
        panels.click(alex, "edit-caption");
        core().dialogs().submit(alex, "First stop");
        assertEquals("Caption saved.", last(alex.messages()));
        StubPlayer bea = host.server.join("Bea");
        ex(bea, "open Show");
        // Bea's vote raises the count shown at text index 6 to 1.
        panels.toggle(bea, "vote", true);
        assertEquals(List.of("Saved.", "1"), List.of(last(bea.messages()), panels.texts(bea).get(6)));
        panels.click(bea, "tour");
        assertEquals("Tour of Nice started: 2 stops.", last(bea.messages()));
        ex(bea, "");
        panels.click(bea, "end-tour");
        assertEquals("Tour ended.", last(bea.messages()));
        // remove acts on the aztec stop still selected, leaving one painting, kebab.
        panels.click(alex, "remove");
        core().dialogs().click(alex, "Confirm");
        assertEquals(List.of("Saved.", "1", "minecraft:kebab"), List.of(last(alex.messages()), panels.texts(alex).get(4), panels.texts(alex).get(9)));
        panels.click(alex, "back");
        assertEquals("Exhibitions", panels.texts(alex).getFirst());
        panels.click(alex, "open");
        panels.tab(alex, "exhibition-tabs", "manage");
        // Deleting needs the confirmation and returns to the list, after which completion no
        // longer offers Show.
        panels.click(alex, "delete");
        core().dialogs().click(alex, "Confirm");
        assertEquals(List.of("Saved.", "Exhibitions"), List.of(last(alex.messages()), panels.texts(alex).getFirst()));
        assertFalse(complete(alex, "open ").contains("Show"));
    }
}

/*
 * Drives the gallery's menus as a player would: the motif panel and its chest form, the playlist
 * chest, the change screen, the hub dialog and the motif album. Each test starts from HostTest's
 * fresh server with player alex. Helpers read state back from three places: the panel service
 * (list keys found by searching the node tree), the open chest (item names by slot) and the dialog
 * service. Call order matters: a painting must be hung and looked at before /vgallery menu acts on
 * it, and the menu is reopened after steps that close it, as apply does.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import Vystorm.vystorm_core.panel.Ui;
import Vystorm.vystorm_core.standin.DialogService;
import Vystorm.vystorm_core.standin.PanelService;
import Vystorm.vystorm_core.standin.Texts;
import standin.paper.StubItemFrame;
import standin.paper.StubPainting;
import standin.paper.StubPlayer;

/** Issue 5: the motif panel and chest, the playlist chest, the change screen, the hub and the album, used as a player would. */
class GalleryMenusTest extends HostTest {
    static PanelService panels() { return core().gui().panels(); }

    static DialogService dialogs() { return core().dialogs(); }

    /**
     * Reads the item keys, in displayed order, of the list whose id is listId in alex's current
     * panel view. With no open view or no such list, the lookup dereferences null and the test
     * errors.
     */
    List<String> keys(String listId) {
        return find(panels().view(alex).children, listId).items.stream().map(i -> i.key).toList();
    }

    /**
     * Depth-first search in node order. A ListView with a matching id is returned without looking
     * inside it. Any other node, including a ListView with another id, has its children searched,
     * and null means no match anywhere.
     */
    static Ui.ListView find(List<Ui.Node> nodes, String id) {
        for (Ui.Node n : nodes) {
            Ui.ListView found = n instanceof Ui.ListView l && id.equals(l.id) ? l : find(n.children, id);
            if (found != null) return found;
        }
        return null;
    }

    Inventory top() { return alex.getOpenInventory().getTopInventory(); }

    /**
     * Gives one entry per slot of the open chest, so an index is a slot number. Empty slots become
     * "" to keep that alignment, which is why the filtered chest below lists an empty string
     * between the motif and the controls. Names are rendered as plain text for alex.
     */
    List<String> names() {
        return IntStream.range(0, top().getSize()).mapToObj(top()::getItem)
            .map(i -> i == null ? "" : Texts.plain(alex, i.getItemMeta().displayName())).toList();
    }

    void click(String name, ClickType type) {
        // indexOf finds the lowest slot with that name, so a duplicated name always hits the first
        // copy. A missing name fails with the full name list in the message. The three ticks let
        // work that the click schedules finish before the next assertion.
        int slot = names().indexOf(name);
        assertNotEquals(-1, slot, name + " in " + names());
        alex.click(slot, type);
        host.server.tick(3);
    }

    List<String> playlist(StubPainting painting) { return gallery().playlist().read(painting); }

    /**
     * Returns the title of alex's open dialog, or null when none is open.
     */
    String dialog() { return dialogs().current(alex) == null ? null : dialogs().current(alex).title(); }

    @Test
    void motifPanelButtonsActOnThePaintingItNames() {
        StubPainting painting = hang(alex, "kebab");
        alex.chat("/vgallery");
        // The panel title carries the motif count, 50 here.
        assertEquals("Motifs (50)", panels().texts(alex).getFirst());
        panels().select(alex, "motifs", "minecraft:bomb");
        // Favouriting bomb puts it first in the motif list, as the key check below shows.
        panels().toggle(alex, "favourite", true);
        assertEquals("Added Target Successfully Bombed to your favourites.", last(alex.actionBars()));
        assertEquals("minecraft:bomb", keys("motifs").getFirst());
        // Looking away before apply shows that the panel changes the painting it was opened for,
        // not whatever the player now faces; apply then closes the panel.
        alex.lookAt(0, 100, 0);
        panels().click(alex, "apply");
        assertEquals(art("bomb"), painting.getArt());
        assertNull(panels().view(alex));

        // Turns back to the painting so the next /vgallery menu targets it.
        alex.lookAt(painting.getLocation().getX(), painting.getLocation().getY(), painting.getLocation().getZ());
        alex.chat("/vgallery menu");
        panels().toggle(alex, "lock", true);
        assertEquals("Painting locked.", last(alex.messages()));
        // Switching the slideshow on starts at 30 seconds. The number field then sets 45,
        // next-interval steps 45 to 60, and switching off stores 0.
        panels().toggle(alex, "slideshow", true);
        assertEquals(30, gallery().slideshow().seconds(painting));
        panels().number(alex, "interval", 45);
        assertEquals(45, gallery().slideshow().seconds(painting));
        panels().click(alex, "next-interval");
        assertEquals(60, gallery().slideshow().seconds(painting));
        panels().toggle(alex, "slideshow", false);
        assertEquals(0, gallery().slideshow().seconds(painting));

        // Playlist trace: playlist-add puts the current motif, bomb, in, and the command appends
        // kebab and aztec. Moving aztec first gives aztec, bomb, kebab. Moving it last gives bomb,
        // kebab, aztec, and removing bomb leaves kebab, aztec.
        panels().click(alex, "playlist-add");
        alex.chat("/vgallery playlist add kebab aztec");
        alex.chat("/vgallery menu");
        panels().select(alex, "playlist", "minecraft:aztec");
        panels().click(alex, "playlist-first");
        assertEquals("Moved Aztec to the start of the playlist.", last(alex.messages()));
        assertEquals(List.of("minecraft:aztec", "minecraft:bomb", "minecraft:kebab"), playlist(painting));
        panels().click(alex, "playlist-last");
        panels().select(alex, "playlist", "minecraft:bomb");
        panels().click(alex, "playlist-remove");
        assertEquals(List.of("minecraft:kebab", "minecraft:aztec"), playlist(painting));
        // Clearing only asks for confirmation, so both entries remain until Confirm is clicked in
        // the dialog.
        panels().click(alex, "playlist-clear");
        assertEquals(2, playlist(painting).size());
        dialogs().click(alex, "Confirm");
        assertEquals(List.of(), playlist(painting));

        // After paging forward, the previous-page button reads page 1 of 6.
        panels().click(alex, "next");
        assertTrue(panels().texts(alex).contains("Previous page (1/6)"));
        panels().click(alex, "previous");
        // Random must move away from bomb, and undo on a reopened menu restores it.
        panels().click(alex, "random");
        assertNotEquals(art("bomb"), painting.getArt());
        alex.chat("/vgallery menu");
        panels().click(alex, "undo");
        assertEquals(art("bomb"), painting.getArt());
        alex.chat("/vgallery menu");
        panels().click(alex, "hub");
        assertEquals("Gallery", dialog());
        alex.chat("/vgallery menu");
        // The filter dialog takes free text; "target" leaves only bomb, whose title is Target
        // Successfully Bombed.
        panels().click(alex, "filter");
        dialogs().submit(alex, "target");
        assertEquals(List.of("minecraft:bomb"), keys("motifs"));
    }

    @Test
    void motifChestIsThePanelFallbackWithFavouritesPagesAndControls() {
        StubPainting painting = hang(alex, "kebab");
        // Marking the panel unsupported for alex makes /vgallery menu open the chest form instead.
        panels().unsupported(alex, true);
        alex.chat("/vgallery menu");
        // Shift-left toggles a favourite. The first click adds it and moves the motif to the first
        // slot with a star prefix; the second click, on the starred name, removes it.
        click("Target Successfully Bombed", ClickType.SHIFT_LEFT);
        assertEquals("Added Target Successfully Bombed to your favourites.", last(alex.actionBars()));
        assertEquals("★ Target Successfully Bombed", names().getFirst());
        click("★ Target Successfully Bombed", ClickType.SHIFT_LEFT);
        assertEquals("Removed Target Successfully Bombed from your favourites.", last(alex.actionBars()));
        // Writes 54 comma-separated keys (test:m0 to test:m53) straight into alex's persistent
        // data. That fills the favourites to the limit, so favouriting Albanian is refused;
        // removing the key afterwards restores an empty list.
        NamespacedKey favourites = new NamespacedKey(host.plugin, "favourites");
        alex.getPersistentDataContainer().set(favourites, PersistentDataType.STRING,
            String.join(",", IntStream.range(0, 54).mapToObj(i -> "test:m" + i).toList()));
        click("Albanian", ClickType.SHIFT_LEFT);
        assertEquals("You can have at most 54 favourites.", last(alex.actionBars()));
        alex.getPersistentDataContainer().remove(favourites);
        // The next-page button's label names the target page, 2 of 2. The second page holds
        // Unpacked and a button back to page 1.
        click("Next page (2/2)", ClickType.LEFT);
        assertTrue(names().containsAll(List.of("Unpacked", "Previous page (1/2)")));
        click("Previous page (1/2)", ClickType.LEFT);

        click("Lock painting", ClickType.LEFT);
        assertEquals("Painting locked.", last(alex.messages()));
        assertTrue(names().contains("Locked by Alex"));
        // Left-click on the slideshow button toggles it: off goes to 30 seconds, on goes to 0.
        // Right-click while it is on steps the interval from 30 to 60.
        click("Slideshow: off", ClickType.LEFT);
        assertEquals(30, gallery().slideshow().seconds(painting));
        click("Slideshow: on", ClickType.RIGHT);
        assertEquals(60, gallery().slideshow().seconds(painting));
        click("Slideshow: on", ClickType.LEFT);
        assertEquals(0, gallery().slideshow().seconds(painting));
        click("Random motif", ClickType.LEFT);
        assertNotEquals(art("kebab"), painting.getArt());
        alex.chat("/vgallery menu");
        click("Undo", ClickType.LEFT);
        assertEquals(art("kebab"), painting.getArt());
        alex.chat("/vgallery menu");
        click("Gallery", ClickType.LEFT);
        assertEquals("Gallery", dialog());
        alex.chat("/vgallery menu");
        // After filtering on target, the chest holds nine slots: the single match, an empty slot,
        // then the controls. Lock painting now shows as Locked by Alex, the slideshow is off, the
        // playlist is empty, Filter is replaced by Clear filter, and no page buttons appear.
        click("Filter", ClickType.LEFT);
        dialogs().submit(alex, "target");
        assertEquals(List.of("Target Successfully Bombed", "", "Locked by Alex", "Slideshow: off", "Playlist (0)",
            "Random motif", "Undo", "Gallery", "Clear filter"), names());
        // A plain left click on a motif applies it and leaves the motif chest.
        click("Target Successfully Bombed", ClickType.LEFT);
        assertEquals(art("bomb"), painting.getArt());
        assertFalse(top().getHolder() instanceof MotifMenu);
    }

    @Test
    void playlistChestMovesRemovesAddsClearsAndGoesBack() {
        StubPainting painting = hang(alex, "kebab");
        // The starting playlist is kebab, aztec, bomb.
        alex.chat("/vgallery playlist add kebab aztec bomb");
        panels().unsupported(alex, true);
        alex.chat("/vgallery menu");
        click("Playlist (3)", ClickType.LEFT);
        // Entry names carry their 1-based position. Left-click moves an entry to the start,
        // putting bomb first. Right-click on the first entry moves it to the end, and shift-left
        // removes it.
        click("3. Target Successfully Bombed", ClickType.LEFT);
        assertEquals(List.of("minecraft:bomb", "minecraft:kebab", "minecraft:aztec"), playlist(painting));
        click("1. Target Successfully Bombed", ClickType.RIGHT);
        assertEquals(List.of("minecraft:kebab", "minecraft:aztec", "minecraft:bomb"), playlist(painting));
        click("1. Kebab med tre pepperoni", ClickType.SHIFT_LEFT);
        assertEquals(List.of("minecraft:aztec", "minecraft:bomb"), playlist(painting));
        // Add current motif appends the painting's motif, which is still kebab.
        click("Add current motif", ClickType.LEFT);
        assertEquals(List.of("minecraft:aztec", "minecraft:bomb", "minecraft:kebab"), playlist(painting));
        // Clear opens a Confirm/Cancel dialog, and the three entries stay until Confirm. The ticks
        // let the cleared playlist and its message arrive.
        click("Clear playlist", ClickType.LEFT);
        assertEquals(List.of("Confirm", "Cancel"), dialogs().current(alex).buttons());
        assertEquals(3, playlist(painting).size());
        dialogs().click(alex, "Confirm");
        host.server.tick(3);
        assertEquals(List.of(), playlist(painting));
        assertEquals("Playlist cleared.", last(alex.messages()));
        // Back returns to the motif chest.
        click("Back", ClickType.LEFT);
        assertTrue(top().getHolder() instanceof MotifMenu);
    }

    @Test
    void changeScreenPicksATileAndFallsBackToTheChangeChest() {
        StubPainting painting = hang(alex, "kebab");
        alex.chat("/vgallery change");
        // The change command opens a screen session with id vystormgallery:change, whose first
        // page has eight tile widgets.
        var screens = core().gui().screens();
        var session = screens.session(alex);
        assertEquals("vystormgallery:change", session.spec.id);
        assertEquals(8, session.layout().widgets().stream().filter(w -> w.id.startsWith("tile-")).count());
        // Paging forward yields tile-15, so tile ids keep counting across pages. Paging back
        // returns to the first page before tile-3's name is read.
        screens.clickWidget(alex, "next", false);
        assertTrue(session.layout().widgets().stream().anyMatch(w -> w.id.equals("tile-15")));
        screens.clickWidget(alex, "previous", false);
        String name = session.text("name-3");
        // Clicking a tile applies its motif and closes the screen. The check compares the tile's
        // name text with the new art's title.
        screens.clickWidget(alex, "tile-3", false);
        assertEquals(name, Texts.plain(alex, GalleryPlugin.title(painting.getArt())));
        assertFalse(session.isOpen());

        // With screens unsupported, the change command falls back to a chest that the screen
        // service keeps. That chest has no lock control, and shift-left applies the motif without
        // writing any favourites.
        screens.unsupported(alex, true);
        alex.chat("/vgallery change");
        assertTrue(screens.keptAsChest(top()));
        assertFalse(names().contains("Lock painting"));
        click("Kebab med tre pepperoni", ClickType.SHIFT_LEFT);
        assertEquals(art("kebab"), painting.getArt());
        assertFalse(alex.getPersistentDataContainer().has(new NamespacedKey(host.plugin, "favourites")));
    }

    @Test
    void hubOpensAlbumExhibitionsArtworksReportAndVmenu() {
        alex.chat("/vgallery");
        // The hub lists its sides in this order; the hub is reopened after each button.
        assertEquals(List.of("Motif album", "Exhibitions", "My artworks", "/vmenu", "Close"), dialogs().current(alex).buttons());
        dialogs().click(alex, "Motif album");
        assertEquals("Motif album", dialog());
        alex.chat("/vgallery");
        dialogs().click(alex, "Exhibitions");
        assertEquals("Exhibitions", panels().texts(alex).getFirst());
        alex.chat("/vgallery");
        dialogs().click(alex, "My artworks");
        assertEquals("My artworks (0/5)", panels().texts(alex).getFirst());
        alex.chat("/vgallery");
        dialogs().click(alex, "/vmenu");
        assertTrue(alex.messages().contains("Vystorm menu:"));

        // Bea creates Sunset, hangs its canvas in a frame in front of alex, then steps aside. With
        // alex looking at the frame, the hub adds a report button naming the artwork and artist,
        // which opens a dialog of the same title.
        StubPlayer bea = host.server.join("Bea");
        bea.chat("/vgallery artworks new Sunset");
        StubItemFrame frame = host.world.spawnItemFrame(alex.getLocation().add(0, 1, 3), BlockFace.NORTH);
        bea.getInventory().setHeldItemSlot(PaintJobsTest.slot(bea, Material.FILLED_MAP));
        bea.rightClick(frame);
        bea.teleport(alex.getLocation().add(-5, 0, 0));
        Location at = frame.getLocation();
        alex.lookAt(at.getX(), at.getY(), at.getZ());
        alex.chat("/vgallery");
        dialogs().click(alex, "Report Sunset by Bea");
        assertEquals("Report Sunset by Bea", dialog());
    }

    @Test
    void albumShowsGroupsAndRewardsEachCompleteGroupOnce() throws Exception {
        List<String> ran = new ArrayList<>();
        // A command named reward records the sender's name and arguments. The configured reward
        // line must run exactly once as CONSOLE, with {player} and {size} filled in as Alex and
        // 4×3.
        host.server.getCommandMap().register("test", new Command("reward") {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                return ran.add(sender.getName() + " " + String.join(" ", args));
            }
        });
        config("album.reward-commands", List.of("/reward {player} {size}"));
        alex.chat("/vgallery album");
        assertTrue(dialogs().current(alex).body().startsWith("You found 0 of 50 motifs.\n1×1: 0/8 · Kebab med tre pepperoni"));
        // Placing skeleton and donkey_kong completes the 4×3 group, 2 of 2; after two ticks alex
        // is told.
        alex.placePainting(alex.getLocation().add(0, 1, 3), BlockFace.NORTH, art("skeleton"));
        alex.placePainting(alex.getLocation().add(5, 1, 3), BlockFace.NORTH, art("donkey_kong"));
        host.server.tick(2);
        assertEquals("You found every 4×3 motif!", last(alex.messages()));
        alex.chat("/vgallery album");
        assertTrue(dialogs().current(alex).body().contains("\n4×3: 2/2 - reward ready\n"));
        // Claiming runs the command, grants 50 XP and marks the group rewarded. The dialog then
        // offers only Close.
        dialogs().click(alex, "Claim rewards");
        assertEquals(List.of("CONSOLE Alex 4×3"), ran);
        assertEquals(50, alex.getTotalExperience());
        assertTrue(alex.messages().contains("Reward for 4×3: 50 XP."));
        assertTrue(dialogs().current(alex).body().contains("\n4×3: 2/2 - rewarded\n"));
        assertEquals(List.of("Close"), dialogs().current(alex).buttons());
    }

    @Test
    void panelRefusesOthersLockedPaintingsAndFarPlayersAndTheHubOffersOnlySidesSwitchedOn() throws Exception {
        StubPainting painting = hang(alex, "kebab");
        // Alex locks the painting. Bea, one block aside and facing it, then cannot unlock it or
        // apply a motif: the art stays kebab and her action bar names the owner.
        alex.chat("/vgallery lock");
        StubPlayer bea = host.server.join("Bea");
        bea.teleport(bea.getLocation().add(1, 0, 0));
        bea.lookAt(painting.getLocation().getX(), painting.getLocation().getY(), painting.getLocation().getZ());
        bea.chat("/vgallery menu");
        assertFalse(panels().toggle(bea, "lock", false).success());
        panels().select(bea, "motifs", "minecraft:bomb");
        panels().click(bea, "apply");
        assertEquals(List.of(art("kebab"), "Locked by Alex."), List.of(painting.getArt(), last(bea.actionBars())));
        alex.chat("/vgallery menu");
        // Thirty blocks away, alex's random click is refused and the art is unchanged.
        alex.teleport(alex.getLocation().add(30, 0, 0));
        panels().click(alex, "random");
        assertEquals(List.of(art("kebab"), "You can't do that here."), List.of(painting.getArt(), last(alex.messages())));
        // Disabling album and exhibitions in config drops those two buttons from the hub.
        config("album.enabled", false);
        config("exhibitions.enabled", false);
        alex.chat("/vgallery");
        assertEquals(List.of("My artworks", "/vmenu", "Close"), dialogs().current(alex).buttons());
    }
}

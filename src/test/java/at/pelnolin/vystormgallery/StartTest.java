/*
 * Starts the gallery plugin on a test host three ways and checks the outcome of each. The
 * inherited host is checked first for a loaded full plugin, its config file and its commands. The
 * other two cases build a fresh Host over the temp folder: one with the version string "0.65.9",
 * one with null. The log handler is attached only while the older-version host is being built.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import standin.paper.StubPainting;
import standin.paper.StubPlayer;

/** The bootstrap's three starts: with a recent Core, with an old one, and without Core. */
class StartTest extends HostTest {
    /**
     * JUnit gives each test a fresh empty folder here, so a test that builds its own Host gets a
     * data folder of its own.
     */
    @TempDir
    File other;

    @Test
    void startsFromPluginYmlAndReloadsFromTheConsole() {
        assertInstanceOf(GalleryPlugin.class, ((GalleryBootstrap) host.plugin).fullPlugin());
        assertTrue(new File(host.plugin.getDataFolder(), "config.yml").isFile());
        assertNotNull(host.server.getCommandMap().getCommand("gallery"));
        // The reload is sent as the console, so the check reads the console sender's last message
        // for the motif count.
        host.server.dispatchCommand(host.server.getConsoleSender(), "vgallery reload");
        assertEquals("Reloaded with 50 motifs.", last(host.server.getConsoleSender().messages()));
    }

    @Test
    void anOlderCoreDisablesThePlugin() {
        List<LogRecord> logged = new ArrayList<>();
        // Collects every record in memory. Nothing is buffered, so flush and close have nothing to
        // do.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("VystormGallery").addHandler(handler);
        try {
            host = new Host(other, "0.65.9");
        } finally {
            // Logger.getLogger returns the same logger for a given name. Removing the handler in
            // finally keeps it from collecting records in later tests, even if building the host
            // throws.
            Logger.getLogger("VystormGallery").removeHandler(handler);
        }
        assertFalse(host.plugin.isEnabled());
        assertNull(((GalleryBootstrap) host.plugin).fullPlugin());
        // With "0.65.9" the plugin must log a SEVERE record that mentions "0.66.0".
        assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().contains("0.66.0")));
    }

    @Test
    void withoutCoreLiteModeChangesPaintings() {
        // A null version string builds the host without Core.
        host = new Host(other, null);
        StubPlayer op = host.server.join("Op");
        op.setOp(true);
        // Quitting and joining again makes the join handling run while the player is already an
        // operator.
        host.server.quit(op);
        host.server.join("Op");
        assertTrue(op.messages().contains(LiteMode.NOTICE));
        assertEquals("LiteMode", invoke(host.plugin).getClass().getSimpleName());
        StubPlayer player = host.server.join("Bea");
        StubPainting painting = hang(player, "kebab");
        player.setSneaking(true);
        player.rightClick(painting);
        // A sneaking right-click must leave the painting with art other than the "kebab" it was
        // hung with.
        assertFalse(painting.getArt().equals(art("kebab")));
    }

    /**
     * Calls the public no-argument fullPlugin by reflection. Any reflective failure becomes an
     * AssertionError, so the test fails instead of declaring checked exceptions.
     */
    private static Object invoke(Object bootstrap) {
        try {
            return bootstrap.getClass().getMethod("fullPlugin").invoke(bootstrap);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Art;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core.standin.CoreStandIn;
import host.Host;
import standin.paper.StubPainting;
import standin.paper.StubPlayer;

/** Starts the plugin as the host example does (stand-in server, Core stand-in, plugin.yml) with one player. */
abstract class HostTest {
    @TempDir
    Path dir;
    Host host;
    StubPlayer alex;

    @BeforeEach
    void start() throws IOException {
        host = new Host(dir.toFile(), "0.66.0");
        alex = host.server.join("Alex");
    }

    @AfterEach
    void stop() {
        host.close();
        assertEquals(List.of(), host.server.getPluginManager().errors());
        assertEquals(List.of(), host.server.getScheduler().errors());
    }

    GalleryPlugin gallery() {
        return (GalleryPlugin) ((GalleryBootstrap) host.plugin).fullPlugin();
    }

    static CoreStandIn core() {
        return CoreStandIn.core();
    }

    static Art art(String key) {
        return Registry.ART.get(NamespacedKey.fromString(key));
    }

    /** Sets config.yml lines (path: value) in the data folder and reloads the plugin's settings. */
    void config(String path, Object value) throws IOException {
        Path file = host.plugin.getDataFolder().toPath().resolve("config.yml");
        var yaml = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file.toFile());
        yaml.set(path, value);
        Files.writeString(file, yaml.saveToString());
        host.server.dispatchCommand(host.server.getConsoleSender(), "vgallery reload");
    }

    /** Hangs a painting on the wall three blocks in front of the player (facing them) and turns them to it. */
    StubPainting hang(StubPlayer player, String motif) {
        Location at = player.getLocation().clone().add(0, 1, 3);
        StubPainting painting = host.world.spawnPainting(at, BlockFace.NORTH, art(motif));
        Location centre = painting.getLocation();
        player.lookAt(centre.getX(), centre.getY(), centre.getZ());
        return painting;
    }

    static String last(List<String> lines) {
        return lines.isEmpty() ? null : lines.getLast();
    }
}

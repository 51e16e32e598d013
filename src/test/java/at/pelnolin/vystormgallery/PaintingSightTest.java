/*
 * Checks PaintingSight against a server world with one painting in front of a player and one
 * behind. target returns the painting the eye ray meets within a range, or null if none is met.
 * hits tests one given painting the same way.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Art;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Painting;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.paper.StubPlayer;
import standin.paper.StubServer;
import standin.paper.StubWorld;

class PaintingSightTest {
    /**
     * A new server for each test instance, stopped after each test so worlds and players do not
     * carry over.
     */
    final StubServer server = StubServer.start();

    @AfterEach
    void stop() {
        server.stop();
    }

    static void look(StubPlayer player, Painting painting) {
        Vector c = painting.getBoundingBox().getCenter();
        player.lookAt(c.getX(), c.getY(), c.getZ());
    }

    static final Art KEBAB = Registry.ART.get(NamespacedKey.fromString("minecraft:kebab"));

    @Test
    void paintingInViewIsFoundOneBehindThePlayerIsNot() {
        StubWorld world = server.createWorld("world");
        StubPlayer player = server.join("Ann");
        // Each painting is about 4.5 blocks from the eye along z, so range 2 reaches neither while
        // 10 reaches whichever is in view.
        Painting front = world.spawnPainting(new Location(world, 0, 64, 5), BlockFace.NORTH, KEBAB);
        Painting back = world.spawnPainting(new Location(world, 0, 64, -4), BlockFace.SOUTH, KEBAB);
        player.teleport(new Location(world, 0.5, 63, 0.5));
        look(player, front);
        assertEquals(front, PaintingSight.target(player, player.getEyeLocation(), 10));
        assertTrue(PaintingSight.hits(player, front, 10));
        assertFalse(PaintingSight.hits(player, front, 2));
        assertFalse(PaintingSight.hits(player, back, 10));
        look(player, back);
        assertEquals(back, PaintingSight.target(player, player.getEyeLocation(), 10));
        assertFalse(PaintingSight.hits(player, front, 10));
        assertNull(PaintingSight.target(player, player.getEyeLocation(), 2));
    }
}

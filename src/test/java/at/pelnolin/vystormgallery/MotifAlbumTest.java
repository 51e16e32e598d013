/*
 * Exercises MotifAlbum on its own: which discovered keys it accepts, its line-based text form, how
 * bad lines are dropped when decoding, per-size groups counted against a given motif list, and
 * reward claims. Each complete size pays once, including after a round trip through encode and
 * decode.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import at.pelnolin.vystormgallery.Cycle.Variant;
import at.pelnolin.vystormgallery.MotifAlbum.Group;
import java.util.List;
import org.junit.jupiter.api.Test;

class MotifAlbumTest {
    /**
     * Five motifs in three sizes: 1×1 has kebab and aztec, 1×2 has tall, and 2×1 has wide and
     * pool.
     */
    static final List<Variant> MOTIFS = List.of(new Variant("m:wide", 2, 1), new Variant("m:kebab", 1, 1),
            new Variant("m:tall", 1, 2), new Variant("m:aztec", 1, 1), new Variant("m:pool", 2, 1));

    @Test
    void discoverAcceptsNewNamespacedKeysOnce() {
        MotifAlbum album = new MotifAlbum();
        assertTrue(album.discover("m:kebab"));
        assertFalse(album.discover("m:kebab"));
        assertFalse(album.discover("kebab"));
        assertFalse(album.discover(null));
        assertTrue(album.has("m:kebab"));
        assertEquals(1, album.count());
    }

    @Test
    void encodeAndDecodeRoundTripAndSkipBadLines() {
        MotifAlbum album = new MotifAlbum();
        album.discover("m:wide");
        album.discover("m:aztec");
        album.claim(List.of(new Variant("m:aztec", 1, 1)));
        // Keys come out sorted, then claimed sizes as !-prefixed lines, with every line ending in
        // a newline.
        assertEquals("m:aztec\nm:wide\n!1\u00d71\n", album.encode());
        assertEquals(album.encode(), MotifAlbum.decode(album.encode()).encode());
        // Decoding trims spaces and drops blank lines, lines without a colon, a bare !, the
        // 16-digit claim and the 129-character key, keeping m:x and !2×1. An input of 80,000
        // characters decodes to an empty album.
        MotifAlbum odd = MotifAlbum.decode(" m:x \n\nnocolon\n!\n!" + "9".repeat(16) + "\nm:" + "y".repeat(127) + "\n!2\u00d71");
        assertEquals("m:x\n!2\u00d71\n", odd.encode());
        assertEquals("", MotifAlbum.decode(null).encode());
        assertEquals("", MotifAlbum.decode("m:a\n".repeat(20000)).encode());
    }

    @Test
    void groupsCountFoundAndTotalPerSizeInAreaThenWidthOrder() {
        MotifAlbum album = new MotifAlbum();
        album.discover("m:kebab");
        album.discover("m:pool");
        album.discover("m:unknown");
        // m:unknown is not in the list, so it counts nowhere. Groups come ordered by area, then
        // width, and a group of 0 of 0 is not complete.
        assertEquals(List.of(new Group("1\u00d71", 1, 2, false), new Group("1\u00d72", 0, 1, false),
                new Group("2\u00d71", 1, 2, false)), album.groups(MOTIFS));
        assertEquals(2, album.count(MOTIFS));
        assertFalse(new Group("1\u00d71", 0, 0, false).complete());
    }

    @Test
    void claimRewardsEachCompleteSizeOnce() {
        MotifAlbum album = new MotifAlbum();
        album.discover("m:kebab");
        album.discover("m:tall");
        // Only 1×2 is complete, since tall is 1 of 1. Adding aztec completes 1×1, and the earlier
        // 1×2 claim survives encode and decode.
        assertEquals(List.of("1\u00d72"), album.claim(MOTIFS));
        assertEquals(List.of(), album.claim(MOTIFS));
        album.discover("m:aztec");
        MotifAlbum restored = MotifAlbum.decode(album.encode());
        assertEquals(List.of("1\u00d71"), restored.claim(MOTIFS));
        assertEquals(List.of(), restored.claim(MOTIFS));
        assertTrue(restored.groups(MOTIFS).get(1).rewarded());
    }
}

/*
 * Pins the pure helpers of Cycle: which variants a painting may cycle through and in what order,
 * index stepping and scroll direction, parsing and toggling a capped favourites set, key
 * normalisation, and the pitch and duration texts.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import at.pelnolin.vystormgallery.Cycle.Mode;
import at.pelnolin.vystormgallery.Cycle.Variant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CycleTest {
    /**
     * The three arguments read as key, width and height: A and C are both 2×1, B is 1×2, D is 1×1
     * and E is 4×4. ALL lists them out of order so the sort shows.
     */
    static final Variant A = new Variant("m:a", 2, 1), B = new Variant("m:b", 1, 2), C = new Variant("m:c", 2, 1),
            D = new Variant("m:d", 1, 1), E = new Variant("m:e", 4, 4);
    static final List<Variant> ALL = List.of(E, C, A, B, D);

    @Test
    void candidatesFollowModeSortedByAreaWidthKey() {
        // FIT sorts by area, then width, then key: D (area 1), B (area 2, width 1), A and C (area
        // 2, width 2, "m:a" before "m:c"), then E (area 16). SAME_SIZE keeps only C's exact 2×1
        // shape, so B drops out despite having the same area.
        assertEquals(List.of(D, B, A, C, E), Cycle.candidates(ALL, C, Mode.FIT, Set.of()));
        assertEquals(List.of(A, C), Cycle.candidates(ALL, C, Mode.SAME_SIZE, Set.of()));
    }

    @Test
    void exclusionsDropRelativesButNeverTheCurrent() {
        // Excluding four keys leaves B, and C stays because it is the current variant.
        assertEquals(List.of(B, C), Cycle.candidates(ALL, C, Mode.FIT, Set.of("m:a", "m:c", "m:d", "m:e")));
        assertEquals(List.of(C), Cycle.candidates(ALL, C, Mode.SAME_SIZE, Set.of("m:a", "m:c")));
    }

    @Test
    void stepWrapsAndScrollGivesDirection() {
        // step wraps both ways, and a count of zero yields 0.
        assertEquals(4, Cycle.step(0, 5, -1));
        assertEquals(0, Cycle.step(4, 5, 1));
        assertEquals(0, Cycle.step(0, 1, 1));
        assertEquals(0, Cycle.step(3, 0, 1));
        // scroll gives 1 or -1 only for a one-slot move, including 8 to 0 and 0 to 8. A jump of
        // three slots, or no move at all, gives 0.
        assertEquals(1, Cycle.scroll(3, 4));
        assertEquals(1, Cycle.scroll(8, 0));
        assertEquals(-1, Cycle.scroll(0, 8));
        assertEquals(-1, Cycle.scroll(5, 4));
        assertEquals(0, Cycle.scroll(2, 5));
        assertEquals(0, Cycle.scroll(2, 2));
    }

    @Test
    void favouritesAreParsedCappedAndDeduplicated() {
        // Entries are trimmed, empty ones skipped and the second m:a dropped; then the cap of 2
        // cuts off m:c.
        assertEquals(List.of("m:a", "m:b"), List.copyOf(Cycle.parseFavourites(" m:a, m:a ,,m:b, m:c", 2)));
        assertTrue(Cycle.parseFavourites(null, 3).isEmpty());
        assertTrue(Cycle.parseFavourites("  ", 3).isEmpty());
    }

    @Test
    void toggleRefusesPastTheCapButAlwaysUnstars() {
        Set<String> favs = new LinkedHashSet<>(List.of("m:a", "m:b"));
        // At the cap a new key is refused with false and the set is left as it was. Removing
        // always succeeds and frees room for the next key.
        assertFalse(Cycle.toggleFavourite(favs, "m:c", 2));
        assertEquals(Set.of("m:a", "m:b"), favs);
        assertTrue(Cycle.toggleFavourite(favs, "m:a", 2));
        assertEquals(Set.of("m:b"), favs);
        assertTrue(Cycle.toggleFavourite(favs, "m:c", 2));
        assertEquals(Set.of("m:b", "m:c"), favs);
    }

    @Test
    void favouritesComeFirstKeepingOrder() {
        List<Variant> sorted = List.of(D, B, A, C, E);
        // Favourites move ahead in their sorted order, so B precedes E even though the set names E
        // first. With no favourites, the very same list instance comes back.
        assertEquals(List.of(B, E, D, A, C), Cycle.favouritesFirst(sorted, Set.of("m:e", "m:b")));
        assertSame(sorted, Cycle.favouritesFirst(sorted, Set.of()));
    }

    @Test
    void keyIsLowercasedAndNamespaced() {
        // Input is trimmed and lowercased, and a bare name gains the minecraft namespace; an
        // existing namespace is kept.
        assertEquals("minecraft:alban", Cycle.key(" ALBAN "));
        assertEquals("custom:sun", Cycle.key("Custom:Sun"));
    }

    @Test
    void pitchFallsWithAreaAndIsClamped() {
        // The expected values fit 1.5 minus 0.06 per block of area: 1 gives 1.44, 4 gives 1.26 and
        // 15 gives 0.6, while 64 is held at the 0.6 floor.
        assertEquals(1.44f, Cycle.pitch(1), 1e-6);
        assertEquals(1.26f, Cycle.pitch(4), 1e-6);
        assertEquals(0.6f, Cycle.pitch(15), 1e-6);
        assertEquals(0.6f, Cycle.pitch(64), 1e-6);
        assertEquals(1.5f, Cycle.pitch(0), 1e-6);
    }

    @Test
    void durationSpellsSecondsMinutesAndWholeHours() {
        // Hours are spelled only when whole, so 3660 s prints as 61 min.
        assertEquals("45 s", Cycle.duration(45));
        assertEquals("2 min", Cycle.duration(120));
        assertEquals("2 min 5 s", Cycle.duration(125));
        assertEquals("1 h", Cycle.duration(3600));
        assertEquals("61 min", Cycle.duration(3660));
    }
}

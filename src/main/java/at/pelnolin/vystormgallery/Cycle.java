/*
 * Pure helpers for a painting gallery: choosing and ordering the motifs a click cycles through,
 * keeping a capped favourites set, paging motifs and controls into chest slots, and parsing and
 * printing slideshow intervals. A caller takes the candidates for the current motif, puts
 * favourites in front, then moves through them with step, using scroll to turn hotbar movement
 * into a direction. Every method works only on its arguments and shares no state.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure motif-cycling logic — kept free of Bukkit.
 */
public final class Cycle {

    private Cycle() {}

    /** A motif shape, as far as cycling is concerned. */
    public record Variant(String key, int width, int height) {
        int area() {
            return width * height;
        }
    }

    /** Which relatives a click on a painting may step through. */
    public enum Mode {
        /** Every other motif. */
        FIT,
        /** Only motifs of the painting's exact size. */
        SAME_SIZE
    }

    /**
     * The motifs a click steps through: {@code current} plus its relatives, smallest first.
     * {@code excluded} relatives are dropped — but the current variant always stays.
     */
    public static List<Variant> candidates(List<Variant> all, Variant current, Mode mode,
                                           Set<String> excluded) {
        List<Variant> out = new ArrayList<>();
        for (Variant v : all) {
            // Variants are matched by key, and the current one skips the exclusion check, so it
            // always enters the list.
            boolean isCurrent = v.key().equals(current.key());
            if (!isCurrent && excluded.contains(v.key())) continue;
            // In SAME_SIZE mode a 2x1 current keeps only other 2x1 motifs. A 1x2 motif has the
            // same area but a different shape, so it is dropped.
            if (isCurrent || mode == Mode.FIT
                    || (v.width() == current.width() && v.height() == current.height())) {
                out.add(v);
            }
        }
        // The sort compares area, then width, then key. A 1x2 (area 2, width 1) sorts before a 2x1
        // (area 2, width 2), and motifs of equal shape fall back to key order.
        out.sort(Comparator.comparingInt(Variant::area)
                .thenComparingInt(Variant::width)
                .thenComparing(Variant::key));
        return out;
    }

    /** Favourites in front, the rest keeping their {@link #candidates} order — so an empty set emits the input. */
    public static List<Variant> favouritesFirst(List<Variant> candidates, Set<String> favourites) {
        if (favourites.isEmpty()) {
            // Returns the given list itself, not a copy.
            return candidates;
        }
        List<Variant> out = new ArrayList<>(candidates.size());
        for (Variant v : candidates) {
            if (favourites.contains(v.key())) {
                out.add(v);
            }
        }
        for (Variant v : candidates) {
            if (!favourites.contains(v.key())) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * The persisted, comma-separated favourites in. The cap is re-enforced here instead of trusted.
     */
    public static Set<String> parseFavourites(String stored, int max) {
        Set<String> out = new LinkedHashSet<>();
        if (stored == null || stored.isBlank()) {
            return out;
        }
        // The cap counts entries kept so far. Each key is stripped and collapses with its
        // duplicates in the set, so "a, a" yields one entry.
        for (String key : stored.split(",")) {
            if (!key.isBlank() && out.size() < max) {
                out.add(key.strip());
            }
        }
        return out;
    }

    /**
     * Stars or unstars {@code key}. A full set refuses another star and returns {@code false};
     * unstarring always works.
     */
    public static boolean toggleFavourite(Set<String> favourites, String key, int max) {
        // Removing first lets unstarring work even on a full set. With max 3 and three stars, a
        // fourth key returns false and the set is unchanged.
        if (favourites.remove(key)) {
            return true;
        }
        if (favourites.size() >= max) {
            return false;
        }
        favourites.add(key);
        return true;
    }

    /** One click forward (or back). Wraps around, so a single variant cycles onto itself. */
    public static int step(int index, int size, int direction) {
        // An empty list yields index 0. floorMod keeps the result in range: index 0, direction -1
        // and size 5 give 4.
        if (size <= 0) return 0;
        return Math.floorMod(index + direction, size);
    }

    /**
     * A hotbar scroll read from the slot it started from: {@code 1} one slot right, {@code -1} one
     * slot left (wrapping), {@code 0} for anything else.
     */
    public static int scroll(int fromSlot, int toSlot) {
        // Nine hotbar slots wrap around, so slot 8 to 0 gives floorMod(-8, 9) = 1, a right turn,
        // and 0 to 8 gives 8, a left turn.
        int turn = Math.floorMod(toSlot - fromSlot, 9);
        if (turn == 1) return 1;
        if (turn == 8) return -1;
        return 0;
    }

    /** Pitch from a motif's block area: small frames click high, large ones click low. */
    public static float pitch(int area) {
        // Area 1 gives 1.44. Area 15 gives 0.6, and anything larger is clamped there.
        return (float) Math.clamp(1.5 - 0.06 * area, 0.6, 1.5);
    }

    /** "ALBAN" → "minecraft:alban", "minecraft:alban" → unchanged. */
    public static String key(String name) {
        String k = name.trim().toLowerCase(Locale.ROOT);
        return k.contains(":") ? k : "minecraft:" + k;
    }

    /** Motifs per page for a gallery without controls. */
    public static int perPage(int motifCount) {
        return perPage(motifCount, 0);
    }

    /** Page count for a gallery without controls — never below one. */
    public static int pages(int motifCount) {
        return pages(motifCount, 0);
    }

    /** Which page a motif sits on, for a gallery without controls. */
    public static int pageOf(int motifIndex, int motifCount) {
        return pageOf(motifIndex, motifCount, 0);
    }

    /**
     * A page holds all 54 slots when motifs and controls fit a double chest, otherwise 45, leaving
     * the bottom row free.
     */
    public static int perPage(int motifCount, int controls) {
        // 50 motifs with 4 controls total 54 and fill a whole double chest; 51 with 4 overflow and
        // drop to 45 per page.
        return motifCount + controls <= 54 ? 54 : 45;
    }

    /** Page count — never below one, so an empty gallery still shows a page. */
    public static int pages(int motifCount, int controls) {
        // This is ceiling division: 100 motifs and 4 controls give 45 per page and (100 + 44) / 45
        // = 3 pages. Zero motifs give 0, which is raised to 1.
        return Math.max(1, (motifCount + perPage(motifCount, controls) - 1) / perPage(motifCount, controls));
    }

    /** Which page a motif sits on, clamped to the existing pages. */
    public static int pageOf(int motifIndex, int motifCount, int controls) {
        // An index past the end, such as 200 of 100, lands on the last page.
        return Math.clamp(motifIndex / perPage(motifCount, controls), 0, pages(motifCount, controls) - 1);
    }

    /**
     * The inventory size of a single-page gallery: motifs and controls rounded up to whole rows,
     * between one and six rows.
     */
    public static int singleSize(int motifCount, int controls) {
        // Adding 8 before dividing rounds up: 10 motifs and 2 controls give 20 / 9 * 9 = 18, two
        // rows. An empty gallery gives 0 and is raised to 9.
        return Math.clamp((motifCount + controls + 8) / 9 * 9, 9, 54);
    }

    /**
     * The slot of control {@code i} of {@code controls}. On a single page the controls fill the last
     * slots of the inventory; on a paged one they sit in the bottom row, centred every second slot
     * for up to four controls and side by side from slot 46 beyond that.
     */
    public static int controlSlot(int i, int controls, int size, boolean paged) {
        if (!paged) {
            return size - controls + i;
        }
        if (controls <= 4) {
            // Slot 49 is the middle of the bottom row. Three controls sit at 47, 49 and 51; four
            // sit at 46, 48, 50 and 52.
            return 49 - (controls - 1) + 2 * i;
        }
        // Five controls fill slots 46 to 50.
        return 46 + i;
    }

    /** Whether {@code player} may change a gallery owned by {@code owner}. Ownerless ones are open. */
    public static boolean canEdit(String owner, String player, boolean bypass) {
        return owner == null || bypass || owner.equals(player);
    }

    /**
     * Parses a slideshow interval: "30" or "30s" → 30 seconds, "2m" → 120, "1h" → 3600.
     *
     * @return positive seconds, or {@code -1} for anything else
     */
    public static int seconds(String input) {
        String s = input.trim().toLowerCase(Locale.ROOT);
        int unit = 1;
        if (s.endsWith("h")) unit = 3600;
        else if (s.endsWith("m")) unit = 60;
        // Any unit letter is cut off before parsing: "2m" becomes "2" times 60 = 120. A bare "m"
        // leaves an empty string, which fails to parse and yields -1.
        if (unit > 1 || s.endsWith("s")) s = s.substring(0, s.length() - 1);
        try {
            // multiplyExact turns overflow into an ArithmeticException. Zero, negative and
            // over-int totals all give -1, as does "5x".
            long total = Math.multiplyExact(Long.parseLong(s), unit);
            return total > 0 && total <= Integer.MAX_VALUE ? (int) total : -1;
        } catch (NumberFormatException | ArithmeticException notADuration) {
            return -1;
        }
    }

    /**
     * The next interval on the loop: the smallest step above {@code current}, wrapping around to the
     * smallest one.
     */
    public static int nextInterval(List<Integer> steps, int current) {
        if (steps.isEmpty()) {
            return current;
        }
        // Steps are sorted on each call, so their list order doesn't matter. Steps [60, 30, 300]
        // with current 60 give 300; with current 300 they wrap to 30.
        for (int step : steps.stream().sorted().toList()) {
            if (step > current) {
                return step;
            }
        }
        // Nothing above: back to the bottom of the loop, so the button is endless.
        return steps.stream().sorted().toList().getFirst();
    }

    /** "45 s" / "2 min" / "2 min 5 s" / "1 h" — the interval as the controls spell it out. */
    public static String duration(int seconds) {
        // Only whole hours print in hours: 3660 falls through and prints as "61 min", and 125
        // prints as "2 min 5 s".
        if (seconds >= 3600 && seconds % 3600 == 0) {
            return seconds / 3600 + " h";
        }
        if (seconds < 60) {
            return seconds + " s";
        }
        return seconds % 60 == 0
                ? (seconds / 60) + " min"
                : (seconds / 60) + " min " + (seconds % 60) + " s";
    }

    /** "minecraft:sunset_herald" → "Sunset Herald". */
    public static String pretty(String key) {
        String base = key.contains(":") ? key.substring(key.indexOf(':') + 1) : key;
        StringBuilder out = new StringBuilder();
        // Splits on underscore or slash and skips empty pieces from doubled separators. Only each
        // word's first letter is changed; the rest is kept as given.
        for (String word : base.split("[_/]")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}

/*
 * Keeps a player's collection as two sorted sets: motif keys that were found, and the size labels
 * whose reward was already given. decode and encode persist both sets as newline-separated text,
 * with reward lines marked by a leading "!". groups sorts the given variants and buckets them by
 * their printed size into found and total counts. claim marks every complete, unrewarded bucket,
 * so the rewarded set must be restored with the album for rewards to stay one-time.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The player's discovery album of the motifs found so far. A motif size is rewarded when every
 * variant of it has been collected.
 */
final class MotifAlbum {
    /**
     * Motif keys, each containing a colon; the TreeSet drops duplicates and makes encode write
     * them in sorted order.
     */
    private final Set<String>  found    = new TreeSet<>();
    /**
     * Size labels exactly as size prints them, e.g. "2×1", so lookups in groups match.
     */
    private final Set<String>  rewarded = new TreeSet<>();

    /** A size group's collection progress. */
    record Group(String size, int found, int total, boolean rewarded) {
        boolean complete() {
            // Requiring total > 0 keeps an empty group from counting as complete, even though 0 >=
            // 0.
            return total > 0 && found >= total;
        }
    }

    /** Restores an album, ignoring any line that is too long rather than failing to restore it. */
    static MotifAlbum decode(String data) {
        MotifAlbum album = new MotifAlbum();
        // Null or oversized input yields an empty album instead of an error.
        if (data == null || data.length() > 65536) return album;
        for (String line : data.split("\n")) {
            String entry = line.strip();
            if (entry.startsWith("!")) {
                // Reward lines keep the text after the mark when the whole line is 2 to 16
                // characters, e.g. "!2×1" restores "2×1"; a bare "!" is dropped.
                if (entry.length() > 1 && entry.length() <= 16) album.rewarded.add(entry.substring(1));
            } else if (entry.contains(":") && entry.length() <= 128) {
                // Only lines with a colon and at most 128 characters count as motifs, so blank
                // lines are skipped.
                album.found.add(entry);
            }
        }
        return album;
    }

    /** The album in its persisted form. */
    String encode() {
        StringBuilder out = new StringBuilder();
        // Found motifs are written before reward marks, but decode tells them apart by the "!"
        // prefix, not by order.
        for (String motif : found) out.append(motif).append('\n');
        for (String size : rewarded) out.append('!').append(size).append('\n');
        return out.toString();
    }

    /** Records a motif. Returns whether it was new. */
    boolean discover(String motif) {
        // A null or colon-less motif is refused before the set is touched; a repeat returns false
        // because Set.add does.
        return motif != null && motif.contains(":") && found.add(motif);
    }

    boolean has(String motif) {
        return found.contains(motif);
    }

    int count() {
        return found.size();
    }

    /** Counts the collected variants among the given motifs. */
    long count(List<Cycle.Variant> collectible) {
        // Each list entry is checked on its own, so a variant listed twice is counted twice.
        return collectible.stream().filter(variant -> has(variant.key())).count();
    }

    /** The display size of a motif the way the menus print it. */
    static String size(Cycle.Variant variant) {
        return variant.width() + "\u00d7" + variant.height();
    }

    /** Progress per size, in canvas-area order, then by width. */
    List<Group> groups(List<Cycle.Variant> motifs) {
        // Each value is {found, total}; the LinkedHashMap keeps the sizes in the order they first
        // appear in the sorted list.
        Map<String, int[]> counts = new LinkedHashMap<>();
        List<Cycle.Variant> sorted = new ArrayList<>(motifs);
        // Sorting by area, then width, orders e.g. 1×1 (area 1), then 1×2 (area 2, width 1), then
        // 2×1 (area 2, width 2).
        sorted.sort(Comparator.comparingInt((Cycle.Variant variant) -> variant.width() * variant.height())
                .thenComparingInt(Cycle.Variant::width));
        for (Cycle.Variant variant : sorted) {
            int[] count = counts.computeIfAbsent(size(variant), key -> new int[2]);
            count[1]++;
            if (found.contains(variant.key())) count[0]++;
        }
        List<Group> groups = new ArrayList<>();
        counts.forEach((size, count) ->
                groups.add(new Group(size, count[0], count[1], rewarded.contains(size))));
        return groups;
    }

    /**
     * Claims the reward for every size collected in full, each at most once.
     *
     * @return the sizes claimed by this call
     */
    List<String> claim(List<Cycle.Variant> motifs) {
        List<String> claimed = new ArrayList<>();
        for (Group group : groups(motifs)) {
            // Because the size is added to rewarded here, a second call for the same motifs claims
            // nothing; rewarded sizes absent from motifs are never reported.
            if (group.complete() && !group.rewarded()) {
                rewarded.add(group.size());
                claimed.add(group.size());
            }
        }
        return claimed;
    }
}

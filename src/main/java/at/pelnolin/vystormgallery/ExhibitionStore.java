/*
 * Keeps players' exhibitions, which are named, ordered lists of painting references with a title,
 * description, publish flag and voter set, in memory and in one YAML file. The constructor loads
 * the file once, and any invalid entry or load failure switches the store to read-only. Every
 * change builds a replacement record, and save writes the whole file before swapping the in-memory
 * map. Mutators first run the shared edit check and then validate their input, and they report the
 * outcome as a Result instead of throwing.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class ExhibitionStore {
    /**
     * The entity UUID identifies a painting within an exhibition: reload rejects duplicates of it,
     * and painting() finds entries to replace or remove by it.
     */
    record PaintingRef(UUID entity, UUID world, int x, int y, int z, String motif) {
    }

    record Exhibition(UUID id, UUID owner, String name, String title, String description,
            boolean published, List<PaintingRef> paintings, Set<UUID> votes) {
        /**
         * Copying makes each record immutable, so later changes to the caller's list or set never
         * reach a stored exhibition.
         */
        Exhibition {
            paintings = List.copyOf(paintings);
            votes = Set.copyOf(votes);
        }

        /**
         * Unpublished exhibitions are visible only to their owner.
         */
        boolean visible(UUID viewer) {
            return published || owner.equals(viewer);
        }
    }

    /**
     * SAVED is also returned when a change leaves the paintings unchanged. UNAVAILABLE covers both
     * read-only mode and a failed write.
     */
    enum Result {SAVED, MISSING, DENIED, INVALID, EMPTY, TARGET, LIMIT, UNAVAILABLE}

    private final Path file;
    private final Logger log;
    private final AtomicFilesInterface files;
    /**
     * The map is replaced as a whole by reload and save, never changed in place. Insertion order
     * is file order followed by creation order.
     */
    private Map<UUID, Exhibition> entries = new LinkedHashMap<>();
    /**
     * Once set, every mutator returns UNAVAILABLE; only a successful reload clears it.
     */
    private boolean readOnly;

    static final int DEFAULT_PER_OWNER = 10;
    static final int DEFAULT_PAINTINGS = 60;
    static final int CEILING = 1000;
    /**
     * Volatile so limits set from another thread are seen by create and painting.
     */
    private volatile int perOwner = DEFAULT_PER_OWNER;
    private volatile int perExhibition = DEFAULT_PAINTINGS;

    /**
     * Both values are forced into 1..CEILING, so limits(0, 5000) gives 1 exhibition per owner and
     * 1000 paintings.
     */
    void limits(int maxPerOwner, int maxPaintings) {
        perOwner = Math.clamp(maxPerOwner, 1, CEILING);
        perExhibition = Math.clamp(maxPaintings, 1, CEILING);
    }

    int maxPerOwner() {
        return perOwner;
    }

    int maxPaintings() {
        return perExhibition;
    }

    ExhibitionStore(Path file, Logger log, AtomicFilesInterface files) {
        this.file = file;
        this.log = log;
        this.files = files;
        reload();
    }

    /**
     * A missing file returns at once and keeps the current entries and read-only state. Otherwise
     * the map is rebuilt from scratch, and each entry is checked on its own; a file that cannot be
     * read keeps the current entries.
     */
    void reload() {
        if (!Files.exists(file)) return;
        readOnly = false;
        Map<UUID, Exhibition> previous = entries;
        entries = new LinkedHashMap<>();
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file.toFile());
            ConfigurationSection section = yaml.getConfigurationSection("exhibitions");
            if (section == null) throw new IllegalArgumentException("missing exhibitions section");
            for (String key : section.getKeys(false)) {
                try {
                    String p = "exhibitions." + key + ".";
                    UUID id = UUID.fromString(key);
                    // A missing owner falls back to "", which UUID.fromString rejects, so the
                    // entry is dropped.
                    UUID owner = UUID.fromString(yaml.getString(p + "owner", ""));
                    if (!yaml.isString(p + "name") || !yaml.isString(p + "title") || !yaml.isString(p + "description")) {
                        throw new IllegalArgumentException("invalid exhibition texts");
                    }
                    String name = yaml.getString(p + "name", "");
                    String title = yaml.getString(p + "title", "");
                    String description = yaml.getString(p + "description", "");
                    // Names are 1 to 24 characters and cannot start with a combining mark. The
                    // own() lookup only sees entries already loaded, so a second exhibition with
                    // the same owner and name is rejected.
                    if (!name.matches("[\\p{L}\\p{N}_-][\\p{L}\\p{M}\\p{N}_-]{0,23}") || !text(title, 64, false) || !text(description, 240, true) || own(owner, name) != null) {
                        throw new IllegalArgumentException("invalid exhibition");
                    }
                    // The per-owner cap here is CEILING rather than perOwner, so lowering the
                    // configured limit does not drop exhibitions that already exist.
                    if (!(yaml.get(p + "paintings") instanceof List<?> rawPaintings)
                            || rawPaintings.stream().anyMatch(r -> !(r instanceof Map))
                            || !(yaml.get(p + "votes") instanceof List<?> rawVotes)
                            || rawVotes.stream().anyMatch(r -> !(r instanceof String))
                            || !yaml.isBoolean(p + "published")
                            || entries.values().stream().filter(e -> e.owner().equals(owner)).count() >= CEILING) {
                        throw new IllegalArgumentException("invalid exhibition data");
                    }
                    List<PaintingRef> paintings = new ArrayList<>();
                    // Coordinates may arrive as Integer or Long depending on their size, and
                    // coordinate handles both.
                    for (Map<?, ?> raw : yaml.getMapList(p + "paintings")) {
                        if (!(raw.get("motif") instanceof String motif) || !(raw.get("entity") instanceof String) || !(raw.get("world") instanceof String)) {
                            throw new IllegalArgumentException("invalid painting reference");
                        }
                        paintings.add(new PaintingRef(UUID.fromString(raw.get("entity").toString()),
                                UUID.fromString(raw.get("world").toString()), coordinate(raw.get("x")),
                                coordinate(raw.get("y")), coordinate(raw.get("z")), motif));
                    }
                    Set<UUID> votes = new HashSet<>();
                    for (String voter : yaml.getStringList(p + "votes")) votes.add(UUID.fromString(voter));
                    // A repeated entity UUID rejects the whole exhibition.
                    if (paintings.size() > CEILING || paintings.stream().map(PaintingRef::entity).distinct().count() != paintings.size()) {
                        throw new IllegalArgumentException("invalid paintings");
                    }
                    entries.put(id, new Exhibition(id, owner, name, title, description,
                            yaml.getBoolean(p + "published"), paintings, votes));
                } catch (RuntimeException invalid) {
                    readOnly = true;
                    log.warning("Invalid exhibition " + key + ": " + invalid.getMessage());
                }
            }
        } catch (Exception failure) {
            entries = previous;
            readOnly = true;
            log.warning("Exhibitions retained unchanged; editing disabled after load failure: " + failure.getMessage());
        }
    }

    /**
     * Accepts only whole numbers that fit in an int. For example, Long 3000000000 or Double 1.5
     * throws.
     */
    static int coordinate(Object raw) {
        if (raw instanceof Integer i) return i;
        if (raw instanceof Long l && l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return l.intValue();
        throw new IllegalArgumentException("invalid coordinate " + raw);
    }

    /**
     * Length is counted in code points, so an emoji counts as 1. Blank text passes only when empty
     * is true. Control characters, the section sign and the line and paragraph separators are
     * always rejected.
     */
    static boolean text(String value, int max, boolean empty) {
        return value != null && (empty || !value.isBlank()) && value.codePointCount(0, value.length()) <= max
                && value.codePoints().noneMatch(c -> Character.isISOControl(c) || c == '§' || c == '\u2028' || c == '\u2029');
    }

    Exhibition get(UUID id) {
        return entries.get(id);
    }

    Collection<Exhibition> all() {
        return List.copyOf(entries.values());
    }

    /**
     * Matches either the name, ignoring case, or the exhibition's UUID string, and only among the
     * owner's own exhibitions.
     */
    Exhibition own(UUID owner, String name) {
        return entries.values().stream().filter(e -> e.owner().equals(owner)
                        && (e.name().equalsIgnoreCase(name) || e.id().toString().equals(name)))
                .findFirst().orElse(null);
    }

    /**
     * Most votes first, with ties ordered by case-sensitive name. For example, 5 votes "b" comes
     * before 2 votes "A", which comes before 2 votes "a".
     */
    List<Exhibition> visible(UUID viewer) {
        return entries.values().stream().filter(e -> e.visible(viewer))
                .sorted(Comparator.comparingInt((Exhibition e) -> e.votes().size()).reversed().thenComparing(Exhibition::name))
                .toList();
    }

    /**
     * A new exhibition starts unpublished and empty, with its title set to its name.
     */
    Result create(UUID owner, String name) {
        if (readOnly) return Result.UNAVAILABLE;
        if (name == null || !name.matches("[\\p{L}\\p{N}_-][\\p{L}\\p{M}\\p{N}_-]{0,23}") || own(owner, name) != null) {
            return Result.INVALID;
        }
        if (entries.values().stream().filter(e -> e.owner().equals(owner)).count() >= perOwner) return Result.LIMIT;
        return save(new Exhibition(UUID.randomUUID(), owner, name, name, "", false, List.of(), Set.of()), false);
    }

    /**
     * Returns null when the actor may edit. The checks run in order: read-only, then missing, then
     * not the owner.
     */
    private Result edit(UUID actor, Exhibition e) {
        return readOnly ? Result.UNAVAILABLE : e == null ? Result.MISSING : !e.owner().equals(actor) ? Result.DENIED : null;
    }

    Result describe(UUID actor, UUID id, String value, boolean title) {
        Exhibition e = get(id);
        Result error = edit(actor, e);
        if (error != null) return error;
        // Validation runs on the raw value but the stored text is stripped. A description may be
        // empty and a title may not.
        if (!text(value, title ? 64 : 240, !title)) return Result.INVALID;
        return save(new Exhibition(id, actor, e.name(), title ? value.strip() : e.title(),
                title ? e.description() : value.strip(), e.published(), e.paintings(), e.votes()), false);
    }

    /**
     * Adding an entity that is already present replaces it in place, and only a new entity counts
     * against the limit. Removing an entity that is absent leaves the list unchanged.
     */
    Result painting(UUID actor, UUID id, PaintingRef painting, boolean add) {
        Exhibition e = get(id);
        Result error = edit(actor, e);
        if (error != null) return error;
        if (painting == null) return Result.INVALID;
        List<PaintingRef> paintings = new ArrayList<>(e.paintings());
        int index = -1;
        for (int i = 0; i < paintings.size(); i++) if (paintings.get(i).entity().equals(painting.entity())) {
            index = i;
            break;
        }
        if (add) {
            if (index >= 0) paintings.set(index, painting);
            else {
                if (paintings.size() >= perExhibition) return Result.LIMIT;
                paintings.add(painting);
            }
        } else if (index >= 0) paintings.remove(index);
        // An unchanged list returns SAVED without writing the file.
        if (paintings.equals(e.paintings())) return Result.SAVED;
        // Any change to the paintings clears all votes, and removing the last painting also
        // unpublishes the exhibition.
        return save(new Exhibition(id, actor, e.name(), e.title(), e.description(),
                e.published() && !paintings.isEmpty(), paintings, Set.of()), false);
    }

    /**
     * Positions are 1-based. Moving 1 to 3 in [A,B,C] removes A to give [B,C], then inserts at
     * index 2, giving [B,C,A].
     */
    Result move(UUID actor, UUID id, int from, int to) {
        Exhibition e = get(id);
        Result error = edit(actor, e);
        if (error != null) return error;
        List<PaintingRef> stops = new ArrayList<>(e.paintings());
        if (from < 1 || to < 1 || from > stops.size() || to > stops.size()) return Result.INVALID;
        stops.add(to - 1, stops.remove(from - 1));
        return save(new Exhibition(id, actor, e.name(), e.title(), e.description(), e.published(), stops, e.votes()), false);
    }

    Result publish(UUID actor, UUID id, boolean published) {
        Exhibition e = get(id);
        Result error = edit(actor, e);
        if (error != null) return error;
        if (published && e.paintings().isEmpty()) return Result.EMPTY;
        return save(new Exhibition(id, actor, e.name(), e.title(), e.description(), published, e.paintings(), e.votes()), false);
    }

    /**
     * Voting toggles, so a second vote by the same player removes the first. The owner and empty
     * or unpublished exhibitions cannot be voted on.
     */
    Result vote(UUID actor, UUID id) {
        Exhibition e = get(id);
        if (readOnly) return Result.UNAVAILABLE;
        if (e == null) return Result.MISSING;
        if (!e.published() || e.paintings().isEmpty() || e.owner().equals(actor)) return Result.DENIED;
        Set<UUID> votes = new HashSet<>(e.votes());
        if (!votes.remove(actor)) votes.add(actor);
        return save(new Exhibition(id, e.owner(), e.name(), e.title(), e.description(),
                e.published(), e.paintings(), votes), false);
    }

    /**
     * A delete passes the existing record to save with remove set, so only its id is used.
     */
    Result delete(UUID actor, UUID id) {
        Exhibition e = get(id);
        Result error = edit(actor, e);
        return error == null ? save(e, true) : error;
    }

    /**
     * The full file is rebuilt from a copy of the map, and entries is only replaced after the
     * write succeeds. A failed write leaves memory and disk as they were.
     */
    private Result save(Exhibition changed, boolean remove) {
        if (readOnly) return Result.UNAVAILABLE;
        Map<UUID, Exhibition> next = new LinkedHashMap<>(entries);
        if (remove) next.remove(changed.id()); else next.put(changed.id(), changed);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.createSection("exhibitions");
        for (Exhibition e : next.values()) {
            String p = "exhibitions." + e.id() + ".";
            yaml.set(p + "owner", e.owner().toString());
            yaml.set(p + "name", e.name());
            yaml.set(p + "title", e.title());
            yaml.set(p + "description", e.description());
            yaml.set(p + "published", e.published());
            // Sorting the voters keeps the saved file the same for the same set of votes.
            yaml.set(p + "votes", e.votes().stream().map(UUID::toString).sorted().toList());
            yaml.set(p + "paintings", e.paintings().stream().map(r -> Map.of("entity", r.entity().toString(),
                    "world", r.world().toString(), "x", r.x(), "y", r.y(), "z", r.z(),
                    "motif", r.motif())).toList());
        }
        try {
            files.write(file, yaml);
            entries = next;
            return Result.SAVED;
        } catch (IOException failure) {
            log.warning("Exhibition changes not saved: " + failure.getMessage());
            return Result.UNAVAILABLE;
        }
    }
}

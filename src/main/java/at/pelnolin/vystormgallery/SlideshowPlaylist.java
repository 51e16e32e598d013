/*
 * Stores an ordered list of motif keys on a painting as one comma-joined string and edits it on
 * player commands. command parses the player's input, splitting an add argument into several
 * motifs, and hands each one to change. change checks the feature, permissions, lock and
 * interaction rights before it reads, alters and writes the list back. It returns an Outcome
 * instead of messaging, so command decides what to send. candidates is the read side, filtering
 * offered variants into playlist order.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Art;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * The motif keys a painting's slideshow runs through, stored in the painting's data.
 *
 * <p>An empty playlist means every offered motif is used.
 */
final class SlideshowPlaylist {
    /**
     * Upper bound on entries: read parses at most this many and add refuses beyond it, which gives
     * six list pages of nine.
     */
    static final int MAX = 54;
    private final GalleryPlugin plugin;
    private final NamespacedKey key;

    SlideshowPlaylist(GalleryPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin.owner, "slideshow-playlist");
    }

    /** The playlist keys in the order the frame runs them. */
    List<String> read(Painting painting) {
        // Returns a new mutable list, so change can edit it before writing it back.
        return new ArrayList<>(Cycle.parseFavourites(painting.getPersistentDataContainer()
                .get(key, PersistentDataType.STRING), MAX));
    }

    /** The message to send, or no key when nothing should be sent. */
    record Outcome(boolean changed, String key, Object... placeholders) {}

    /** Runs a playlist action without an argument. */
    void command(Player player, Painting painting, String action) {
        // A null argument makes change act on the painting's current motif, or on page 1 for list.
        command(player, painting, action, null);
    }

    /**
     * One playlist change, with its outcome sent to the player.
     *
     * <p>{@code add} with an argument may name several motifs, separated by commas or spaces.
     * Every one is checked against the motifs offered for the painting; adding stops once the
     * playlist is full.
     */
    void command(Player player, Painting painting, String action, String argument) {
        if ("add".equals(action) && argument != null) {
            // Commas and runs of whitespace both separate words; each unknown or not-offered word
            // gets its own message and is skipped without stopping the rest.
            for (String word : argument.strip().split("[,\\s]+")) {
                String key = Cycle.key(word);
                // A word that yields no key or no parseable id counts as unknown.
                NamespacedKey id = key == null ? null : NamespacedKey.fromString(key);
                Art motif = id == null ? null : GalleryPlugin.arts().get(id);
                if (motif == null || !plugin.offered(painting, motif)) {
                    plugin.lang().send(player, "unknown-motif", "name", word);
                    continue;
                }
                Outcome outcome = change(player, painting, action, key);
                if (outcome.key() != null) plugin.lang().send(player, outcome.key(), outcome.placeholders());
                // Once the list is full every later word would get the same refusal, so the loop
                // ends.
                if ("playlist-full".equals(outcome.key())) break;
            }
            return;
        }
        Outcome outcome = change(player, painting, action, argument);
        if (outcome.key() != null) plugin.lang().send(player, outcome.key(), outcome.placeholders());
    }

    /** The playlist change itself; {@link #command} words its outcome to the player. */
    Outcome change(Player player, Painting painting, String action, String motif) {
        if (!plugin.slideshowEnabled()) return new Outcome(false,
                "feature-needs", "switch", Feature.SLIDESHOW.path,
                "name", plugin.lang().plain(player, Feature.SLIDESHOW.label()));
        if (!player.hasPermission("vystormgallery.use") || !player.hasPermission("vystormgallery.slideshow")
                || player.getGameMode() == GameMode.SPECTATOR) {
            return new Outcome(false, "denied");
        }
        // An invalid painting or a failed lock check returns no message key, so command sends
        // nothing.
        if (!painting.isValid() || !plugin.lock().check(player, painting)) return new Outcome(false, null);
        if (!plugin.mayInteract(player, painting)) return new Outcome(false, "denied");
        List<String> list = read(painting);
        if (action.equals("list")) {
            if (list.isEmpty()) return new Outcome(false, "playlist-empty");
            // Pages of nine, rounded up: 10 entries give 2 pages, and page 2 shows entry 10 alone.
            int pages = (list.size() + 8) / 9;
            int page;
            try {
                // A page outside the range is clamped, e.g. 0 becomes 1 and 7 with two pages
                // becomes 2; text that is not a number is reported as invalid.
                page = motif == null ? 1 : Math.clamp(Integer.parseInt(motif), 1, pages);
            } catch (NumberFormatException invalid) {
                return new Outcome(false, "paint.result-invalid");
            }
            TextComponent.Builder text = Component.text();
            for (int i = (page - 1) * 9; i < Math.min(page * 9, list.size()); i++) {
                String motifKey = list.get(i);
                // A key that matches no known art is still listed, in its prettified form.
                Art art = GalleryPlugin.arts().get(NamespacedKey.fromString(motifKey));
                text.append(Component.text("\n" + (i + 1) + ". "));
                text.append(art == null ? Component.text(Cycle.pretty(motifKey)) : GalleryPlugin.title(art));
            }
            // The hint for the next page is added only when more pages follow.
            if (page < pages) text.append(Component.text("\n/vgallery playlist list " + (page + 1)));
            return new Outcome(false, "playlist-list",
                    "count", Integer.toString(list.size()), "motifs", text.build());
        }
        Object[] detail = new Object[0];
        String messageKey;
        if (action.equals("clear")) {
            list.clear();
            messageKey = "playlist-cleared";
        } else {
            // Without a motif, or with the painting's current one, the action applies to the current motif;
            // any other motif is an entry named explicitly.
            String current = ((Keyed) painting.getArt()).getKey().toString();
            // A named motif is compared as a full key, as add stores it, so "remove bomb" finds
            // minecraft:bomb.
            if (motif != null) motif = Cycle.key(motif);
            // Example: with current motif a, both "remove" and "remove a" act on a and use the
            // plain messages, while "remove b" uses the entry messages and names b.
            boolean entry = motif != null && !motif.equals(current);
            String subject = entry ? motif : current;
            if (entry) detail = new Object[]{"art", Cycle.pretty(subject)};
            if (action.equals("add")) {
                if (list.contains(subject)) return new Outcome(false, "playlist-duplicate");
                if (list.size() >= MAX) return new Outcome(false, "playlist-full", "max", Integer.toString(MAX));
                list.add(subject);
                messageKey = "playlist-added";
                detail = new Object[0]; // the added message takes no placeholders
            } else if (action.equals("first") || action.equals("last")) {
                // Only a listed motif can be moved.
                if (!list.remove(subject)) return new Outcome(false,
                        entry ? "playlist-entry-missing" : "playlist-missing");
                // The index is taken after the removal: [a,b,c] with "last a" becomes [b,c] and
                // then [b,c,a].
                list.add(action.equals("first") ? 0 : list.size(), subject);
                messageKey = (entry ? "playlist-entry-" : "playlist-") + action;
            } else if (action.equals("remove")) {
                if (!list.remove(subject)) return new Outcome(false,
                        entry ? "playlist-entry-missing" : "playlist-missing");
                messageKey = entry ? "playlist-entry-removed" : "playlist-removed";
            } else return new Outcome(false, null);
        }
        // An empty list removes the stored value, so read then yields an empty playlist and every
        // offered motif is used.
        if (list.isEmpty()) painting.getPersistentDataContainer().remove(key);
        else painting.getPersistentDataContainer().set(key, PersistentDataType.STRING, String.join(",", list));
        // changed is true only on this path, where the list has been written.
        return new Outcome(true, messageKey, detail);
    }

    /**
     * The offered variants in playlist order, skipping excluded keys and keys that are not offered.
     * An empty playlist returns all offered variants.
     */
    static List<Cycle.Variant> candidates(List<Cycle.Variant> offered, List<String> order, Set<String> excluded) {
        // Returns the offered list itself, not a copy.
        if (order.isEmpty()) return offered;
        List<Cycle.Variant> result = new ArrayList<>();
        for (String motifKey : order) {
            // Excluded keys are skipped; a key with no offered variant is dropped, and when
            // several variants share a key the first one is used.
            if (excluded.contains(motifKey)) continue;
            offered.stream().filter(v -> v.key().equals(motifKey)).findFirst().ifPresent(result::add);
        }
        return result;
    }
}

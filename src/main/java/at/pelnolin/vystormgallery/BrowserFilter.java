/*
 * Keeps one lower-cased search query per viewer and lets a gallery browser test names against it.
 * The filter control either drops the viewer's query and reopens the browser, or closes the menu
 * and asks for a query through the core dialog prompt. Both the prompt's submit and abort
 * callbacks lead back to reopening the browser, as long as the viewer is still allowed.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/**
 * The search state of every open browser, per viewer.
 *
 * <p>Touched from the main thread only.
 */
final class BrowserFilter {

    /**
     * Maps each viewer to a query stored stripped and lower-cased; a viewer without an entry sees
     * everything.
     */
    private final Map<UUID, String> queries = new HashMap<>();

    /** Drops the viewer's query. */
    void forget(UUID viewer) {
        queries.remove(viewer);
    }

    /** True while {@code p} browses a filtered set. */
    boolean active(Player p) {
        return queries.containsKey(p.getUniqueId());
    }

    /** The lang key of the filter control: {@code qol.clear-filter} while a query is active. */
    String label(Player p) {
        return active(p) ? "qol.clear-filter" : "qol.filter";
    }

    /**
     * Whether {@code name} contains the viewer's query, ignoring case; without a query every name
     * matches. The query is lower-cased once, at storage.
     */
    boolean matches(Player p, String name) {
        // An absent query becomes the empty string, which every name contains, so an unfiltered
        // browser matches all names.
        return name.toLowerCase(Locale.ROOT).contains(queries.getOrDefault(p.getUniqueId(), ""));
    }

    /**
     * The one thing the control button does: clears an active query, otherwise asks for one.
     *
     * <p>Every path that is still allowed leads back to {@code reopen}.
     */
    void change(GalleryPlugin plugin, API core, Player p, Predicate<Player> allowed, Runnable reopen) {
        if (!allowed.test(p)) {
            return;
        }
        UUID viewer = p.getUniqueId();
        // A non-null removal means a query was active, so this click clears it and reopens the
        // browser unfiltered.
        if (queries.remove(viewer) != null) {
            reopen.run();
            return;
        }
        p.closeInventory();
        core.dialogs().prompt(plugin.owner, p,
                plugin.lang().ref("qol.filter"),
                plugin.lang().ref("qol.filter-prompt"),
                "", text -> {
                    // The answer arrives later, so the permission is tested again before it is
                    // used.
                    if (!allowed.test(p)) {
                        return;
                    }
                    // A blank answer stores nothing, so the browser reopens unfiltered.
                    if (!text.isBlank()) {
                        queries.put(viewer, text.strip().toLowerCase(Locale.ROOT));
                    }
                    reopen.run();
                },
                () -> {
                    // An aborted prompt reopens the menu it was asked from.
                    if (allowed.test(p)) {
                        reopen.run();
                    }
                },
                allowed);
    }
}

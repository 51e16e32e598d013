/*
 * Builds the tabbed motif picker panel for one painting from an Overview snapshot, and keeps each
 * viewer's browsing state between redraws. render reads the per-player maps and works out the
 * starting page. It hands panel callbacks that check a click, store the new choice or page and
 * refresh, so the next render shows the change. panel and playlist are static and build widgets
 * only from their arguments; every lasting change goes through Actions, and refresh redraws only
 * when an action reports success. The maps keep an entry per UUID until forget or firstPage clears
 * it.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

final class MotifPanel {

    static final String NAME = "motifs";
    /**
     * Rows per page in the motif list; render and panel both divide by it, so page boundaries stay
     * consistent between them.
     */
    static final int PAGE_SIZE = 9;
    /**
     * Motif key each viewer last clicked in the list; when absent, the painting's current motif is
     * preselected.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Page index each viewer turned to; when absent, render opens the page holding the chosen
     * motif.
     */
    private final Map<UUID, Integer> pages = new HashMap<>();
    /**
     * Playlist entry key each viewer last selected in the playlist tab; when absent, it defaults
     * to the current motif.
     */
    private final Map<UUID, String> listed = new HashMap<>();

    void forget(UUID player) {
        selected.remove(player);
        pages.remove(player);
        listed.remove(player);
    }

    /**
     * Clears the selections too, and stores 0 explicitly so render does not jump to the page of
     * the current motif.
     */
    void firstPage(UUID player) {
        forget(player);
        pages.put(player, 0);
    }

    Panel render(PanelContext ctx, Overview o, Actions actions) {
        var player = ctx.player().getUniqueId();
        String choice = selected.getOrDefault(player, o.current());
        // Without a stored page, the panel opens on the page holding the choice. The loop keeps
        // the last matching index, so a choice at row 13 gives 13 / 9 = 1, the second page; if
        // nothing matches, it stays 0.
        int initial = 0;
        for (int i = 0; i < o.rows().size(); i++)
            if (o.rows().get(i).key().equals(choice)) initial = i / PAGE_SIZE;
        return panel(ctx, o, choice, pages.getOrDefault(player, initial), actions,
                (a, key) -> {
                    // Checked at click time against this Overview: the player must still be
                    // allowed and the key must be one of the rows, otherwise a denied error is
                    // returned and nothing is stored.
                    if (!actions.allowed(a.player(), o.painting())
                            || o.rows().stream().noneMatch(r -> r.key().equals(key)))
                        return Result.error(ctx.text("denied"));
                    // Stores only the selection and leaves the page as it is, so the next render
                    // shows the same page.
                    selected.put(a.player().getUniqueId(), key);
                    a.refresh();
                    return Result.ok();
                },
                (a, page) -> {
                    // The target page is not range-checked here because panel clamps it on the
                    // next render.
                    if (!actions.allowed(a.player(), o.painting()))
                        return Result.error(ctx.text("denied"));
                    pages.put(a.player().getUniqueId(), page);
                    // The old selection is dropped so the new page falls back to its first row
                    // instead of looking for a key that is not on it.
                    selected.remove(a.player().getUniqueId());
                    a.refresh();
                    return Result.ok();
                },
                listed.getOrDefault(player, o.current()),
                (a, key) -> {
                    // Playlist selection is refused when there is no playlist or the key is not
                    // one of its entries.
                    if (!actions.allowed(a.player(), o.painting())
                            || o.playlist() == null
                            || o.playlist().entries().stream().noneMatch(r -> r.key().equals(key)))
                        return Result.error(ctx.text("denied"));
                    listed.put(a.player().getUniqueId(), key);
                    a.refresh();
                    return Result.ok();
                });
    }

    /**
     * Variant without playlist selection: the playlist tab, if shown, preselects the current motif
     * and answers ok to selection clicks without storing anything.
     */
    static Panel panel(PanelContext ctx, Overview o, String selected, int requestedPage,
            Actions actions, Ui.Change<String> select, Ui.Change<Integer> turn) {
        return panel(ctx, o, selected, requestedPage, actions, select, turn,
                o.current(), (a, key) -> Result.ok());
    }

    static Panel panel(PanelContext ctx, Overview o, String selected, int requestedPage,
            Actions actions, Ui.Change<String> select, Ui.Change<Integer> turn,
            String listedSelected, Ui.Change<String> selectListed) {
        // Ceiling division with a floor of one, so an empty list still has page 0: 20 rows give
        // (20 + 8) / 9 = 3 pages, and 0 rows give 1.
        int pages = Math.max(1, (o.rows().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping keeps a stale or out-of-range request valid; with 3 pages, a request for page 5
        // shows page 2, whose sublist is rows 18 to 20.
        int page = Math.clamp(requestedPage, 0, pages - 1);
        var rows  = o.rows().subList(page * PAGE_SIZE, Math.min(o.rows().size(), (page + 1) * PAGE_SIZE));
        // The selected key counts only if it is on this page. Otherwise the page's first row is
        // chosen, or null on an empty page, which leaves the detail pane empty and the list
        // without a selection.
        var chosen = rows.stream().filter(r -> r.key().equals(selected)).findFirst()
                .orElse(rows.isEmpty() ? null : rows.getFirst());
        var list = (Ui.ListView) Ui.list("motifs")
                .items(rows, r -> Ui.listItem(r.key(), r.title())
                        .icon(Ui.item(Material.PAINTING))
                        .right(r.size())
                        .subtitle(r.favourite() ? ctx.text("panel.favourite") : ""))
                .empty(ctx.text("no-options"))
                .selected(chosen == null ? null : chosen.key())
                .onSelect(select).grow(2);

        // The detail pane is filled only when a row is chosen; apply closes the panel before
        // calling choose.
        var detail = (Ui.Box) Ui.col().gap(6).grow(3);
        if (chosen != null) {
            detail.children(Ui.heading(chosen.title()), Ui.kv().id("motif-stats")
                    .row(ctx.text("panel.size"), chosen.size()));
            // The badge marks that the chosen row is already the painting's current motif.
            if (chosen.key().equals(o.current()))
                detail.child(Ui.badge(ctx.text("panel.current")).id("current"));
            detail.child(Ui.button("apply").label(ctx.text("panel.apply"))
                    .icon(Ui.item(Material.PAINTING)).primary()
                    .onClick(a -> { a.closeAndThen(p -> actions.choose(p, o.painting(), chosen.key())); return Result.ok(); }));
            // The favourite toggle appears only when the overview enables favourites; its result
            // goes through refresh, so the panel redraws only on success.
            if (o.favourites())
                detail.child(Ui.toggle("favourite", ctx.text("panel.favourite"))
                        .value(chosen.favourite())
                        .onChange((a, value) -> refresh(a, actions.favourite(a.player(), o.painting(), chosen.key(), value))));
        }

        // The motifs tab is always first; settings, playlist and tools tabs follow in that order
        // when their conditions hold.
        var tabs = Ui.tabs("motif-tabs")
                .tab("motifs", ctx.text("panel.motifs"), Ui.row().gap(8).children(list, detail));
        // The settings section is built only if lock or slideshow is enabled, so it never appears
        // empty.
        if (o.lock() || o.slideshow()) {
            var settings = Ui.section(ctx.text("panel.settings-title")).list();
            if (o.lock())
                settings.child(Ui.toggle("lock", ctx.text("panel.lock-name"))
                        .value(o.locked())
                        .description(o.locked() ? ctx.text("menu-locked", "owner", o.owner())
                                : ctx.text("panel.lock-hint"))
                        .onChange((a, value) -> refresh(a, actions.lock(a.player(), o.painting(), value))));
            // The slideshow counts as on when seconds is positive. The interval field shows the
            // current seconds, or the default when off, and is disabled while seconds is zero. Its
            // value is truncated to an int before it is sent.
            if (o.slideshow())
                settings.children(Ui.toggle("slideshow", ctx.text("panel.slideshow-name"))
                        .value(o.seconds() > 0)
                        .description(ctx.text("panel.slideshow-desc") + " "
                                + actions.slideshowStatus(ctx.player(), o.painting()))
                        .onChange((a, value) -> refresh(a,
                                actions.slideshow(a.player(), o.painting(), value))), Ui.number("interval",
                        ctx.text("panel.interval"))
                        .range(o.minSeconds(), o.maxSeconds(), 1).value(o.seconds() > 0 ? (double) o.seconds() : o.defaultSeconds()).decimals(0)
                        .disabled(o.seconds() == 0).tooltip(ctx.text("panel.interval-desc"))
                        .onChange((a, value) -> refresh(a,
                                actions.seconds(a.player(), o.painting(), value.intValue()))), Ui.button("next-interval")
                        .label(ctx.text("panel.next-interval")).icon(Ui.item(Material.CLOCK))
                        .tooltip(ctx.text("panel.next-interval-desc"))
                        .onClick(a -> refresh(a, actions.interval(
                                a.player(), o.painting()))));
            tabs.tab("settings", ctx.text("panel.settings"), settings);
        }
        // The playlist tab needs a non-null playlist, which the shorter Overview constructor never
        // provides.
        if (o.playlist() != null)
            tabs.tab("playlist", ctx.text("panel.playlist"),
                    playlist(ctx, o, actions, listedSelected, selectListed));
        // Hub and filter both close the panel first; the filter label switches to clear when the
        // player already has a filter.
        tabs.tab("browse-tools", ctx.text("qol.hub"), Ui.col().children(
                Ui.button("hub").label(ctx.text("qol.hub"))
                        .onClick(a -> { a.closeAndThen(actions::hub); return Result.ok(); }),
                Ui.button("filter").label(ctx.text(actions.filtered(ctx.player()) ? "qol.clear-filter" : "qol.filter"))
                        .onClick(a -> { a.closeAndThen(p -> actions.filter(p, o.painting())); return Result.ok(); })));

        // Footer order is previous, then optional random and undo, then next. The previous label
        // shows max(1, page), the 1-based number of the previous page; on page 0 it shows 1 and
        // the button is disabled.
        var result = Panel.page(ctx.text("menu-title", "count", o.rows().size()))
                .subtitle(ctx.text("panel.pick-motif"))
                .icon(Ui.item(Material.PAINTING))
                .size(Panel.Size.LARGE)
                .child(tabs)
                .footer(Ui.button("previous")
                        .label(ctx.text("menu-previous", "page", Math.max(1, page), "pages", pages))
                        .icon(Ui.item(Material.ARROW)).ghost().disabled(page == 0)
                        .onClick(a -> turn.handle(a, page - 1)));
        if (o.random())
            result.footer(Ui.button("random").label(ctx.text("panel.random")).icon(Ui.item(Material.ENDER_EYE))
                    .tooltip(ctx.text("panel.random-desc"))
                    .onClick(a -> { a.closeAndThen(p -> actions.random(p, o.painting())); return Result.ok(); }));
        if (o.undo())
            result.footer(Ui.button("undo").label(ctx.text("panel.undo")).icon(Ui.item(Material.RECOVERY_COMPASS))
                    .tooltip(ctx.text("panel.undo-desc"))
                    .onClick(a -> { a.closeAndThen(p -> actions.undo(p, o.painting())); return Result.ok(); }));
        // The next label shows page + 2, the 1-based number of the following page, capped at
        // pages; the button is disabled on the last page. Both buttons pass page ± 1 to turn, and
        // clamping happens on the next render.
        return result.footer(Ui.button("next")
                .label(ctx.text("menu-next", "page", Math.min(pages, page + 2), "pages", pages))
                .icon(Ui.item(Material.ARROW)).ghost().disabled(page + 1 >= pages)
                .onClick(a -> turn.handle(a, page + 1)));
    }

    /**
     * Requires o.playlist() to be non-null. When selected matches no entry, the first entry is
     * used; an empty playlist leaves chosen null and index -1.
     */
    static Ui.Box playlist(PanelContext ctx, Overview o, Actions actions, String selected,
            Ui.Change<String> select) {
        var p = o.playlist();
        var chosen = p.entries().stream().filter(r -> r.key().equals(selected)).findFirst()
                .orElse(p.entries().isEmpty() ? null : p.entries().getFirst());
        var entries = p.entries();
        final int index = chosen == null ? -1 : entries.indexOf(chosen);

        var list = (Ui.ListView) Ui.list("playlist")
                .items(entries, r -> Ui.listItem(r.key(), r.title())
                        .icon(Ui.item(Material.PAINTING))
                        .right("#" + (entries.indexOf(r) + 1))
                        .subtitle(r.key().equals(o.current())
                                ? ctx.text("panel.current") : r.size()))
                .empty(ctx.text("panel.playlist-empty"))
                .selected(chosen == null ? null : chosen.key()).onSelect(select).grow(2);

        var detail = (Ui.Box) Ui.col().gap(6).grow(3);
        // First is disabled at index 0 and last at the final index, so with one entry both are
        // disabled. Each button sends its action name with the chosen key and redraws only on
        // success.
        if (chosen != null)
            detail.children(Ui.heading(chosen.title()), Ui.kv().id("playlist-stats")
                    .row(ctx.text("panel.position"), (index + 1) + " / " + entries.size())
                    .row(ctx.text("panel.size"), chosen.size()), Ui.row().wrap().gap(4).children(
                    Ui.button("playlist-first").label(ctx.text("panel.playlist-first"))
                            .icon(Ui.item(Material.SPECTRAL_ARROW)).disabled(index == 0)
                            .onClick(a -> refresh(a,
                                    actions.playlist(a.player(), o.painting(), "first", chosen.key()))),
                    Ui.button("playlist-last").label(ctx.text("panel.playlist-last"))
                            .icon(Ui.item(Material.ARROW)).disabled(index == entries.size() - 1)
                            .onClick(a -> refresh(a,
                                    actions.playlist(a.player(), o.painting(), "last", chosen.key()))),
                    Ui.button("playlist-remove").label(ctx.text("panel.playlist-remove"))
                            .icon(Ui.item(Material.BARRIER)).danger()
                            .onClick(a -> refresh(a,
                                    actions.playlist(a.player(), o.painting(), "remove", chosen.key())))));
        // Add and clear pass a null key. Add is disabled when the current motif is already listed
        // or the playlist has reached max. Clear asks for a confirmation that shows the entry
        // count.
        var tools = Ui.row().wrap().gap(4).children(
                Ui.button("playlist-add").label(ctx.text("panel.playlist-add")).icon(Ui.item(Material.LIME_DYE))
                        .primary().tooltip(ctx.text("panel.playlist-add-desc"))
                        .disabled(p.currentListed() || entries.size() >= p.max())
                        .onClick(a -> refresh(a,
                                actions.playlist(a.player(), o.painting(), "add", null))),
                Ui.button("playlist-clear").label(ctx.text("panel.playlist-clear"))
                        .icon(Ui.item(Material.TNT)).danger().disabled(entries.isEmpty())
                        .confirm(ctx.text("panel.playlist-clear"), ctx.text("panel.playlist-clear-confirm", "count", entries.size()))
                        .onClick(a -> refresh(a,
                                actions.playlist(a.player(), o.painting(), "clear", null))));
        return Ui.col().gap(8).children(Ui.text(ctx.text("panel.playlist-desc")),
                Ui.row().gap(8).children(list, detail), tools);
    }

    /**
     * A failed result leaves the view as it is. The result is returned unchanged either way, so
     * the caller gets the same outcome.
     */
    static Result refresh(PanelAction action, Result result) {
        if (result.success()) action.refresh();
        return result;
    }

    /**
     * title is any Object and size is a preformatted String; both are shown as given.
     */
    record Row(String key, Object title, String size, boolean favourite) {}
    record Playlist(List<Row> entries, boolean currentListed, int max) {
        /**
         * List.copyOf fixes the entries against later changes to the caller's list and throws on a
         * null element.
         */
        Playlist { entries = List.copyOf(entries); }
    }
    record Overview(UUID painting, List<Row> rows, String current, boolean favourites,
            boolean lock, boolean locked, String owner, boolean slideshow, int seconds,
            int minSeconds, int maxSeconds, int defaultSeconds, Playlist playlist,
            boolean random, boolean undo) {
        /**
         * Rows are copied the same way, so paging over them stays consistent within one render.
         */
        Overview { rows = List.copyOf(rows); }
        /**
         * For overviews without playlist, random or undo: playlist is null and both flags are
         * false, so those tabs and buttons are left out.
         */
        Overview(UUID painting, List<Row> rows, String current, boolean favourites,
                boolean lock, boolean locked, String owner, boolean slideshow, int seconds,
                int minSeconds, int maxSeconds, int defaultSeconds) {
            this(painting, rows, current, favourites, lock, locked, owner, slideshow,
                    seconds, minSeconds, maxSeconds, defaultSeconds, null, false, false);
        }
    }

    /**
     * render calls allowed before storing any selection; the other callbacks are called directly
     * from widgets, and those returning Result pass it through refresh.
     */
    interface Actions {
        boolean allowed(Player player, UUID painting);
        void choose(Player player, UUID painting, String key);
        Result favourite(Player player, UUID painting, String key, boolean value);
        Result lock(Player player, UUID painting, boolean value);
        Result slideshow(Player player, UUID painting, boolean value);
        Result interval(Player player, UUID painting);
        Result seconds(Player player, UUID painting, int seconds);
        /**
         * Defaults to empty, in which case the slideshow description ends with a trailing space.
         */
        default String slideshowStatus(Player player, UUID painting) { return ""; }
        boolean filtered(Player player);
        void filter(Player player, UUID painting);
        void hub(Player player);
        Result playlist(Player player, UUID painting, String action, String key);
        void random(Player player, UUID painting);
        void undo(Player player, UUID painting);
    }
}

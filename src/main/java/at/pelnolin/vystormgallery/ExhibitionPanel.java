/*
 * Builds the paged in-game panels for browsing exhibitions and for viewing one exhibition's
 * paintings, keeping each player's selected row and page between refreshes. The instance methods
 * `browser` and `detail` read that per-player state and build the select and page-turn handlers
 * that write it. They then hand everything to the static builders of the same names, which render
 * purely from their arguments. Every edit goes through `Actions.change`, and its `Result` is
 * passed to `MotifPanel.refresh`. Navigation to other screens runs through `closeAndThen`
 * callbacks into `Actions`.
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

final class ExhibitionPanel {
    static final String BROWSER = "exhibitions";
    static final String DETAIL = "exhibition";
    /**
     * Rows per page. `pages` and `slice` both derive their paging from this value, so changing it
     * changes both together.
     */
    static final int PAGE_SIZE = 9;
    /**
     * Holds the list item key, an id string, that each player last picked. One map serves both
     * views, so a key from the browser usually matches no painting row, and the detail view then
     * falls back to its first row.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Holds the page each player requested. It is stored unclamped and only clamped when a panel
     * is built, so a page left over from a longer list still renders.
     */
    private final Map<UUID, Integer> pages = new HashMap<>();

    /**
     * Drops both entries for a player. Nothing else in this class removes a player's entries, so
     * without this call they stay for every player who has opened a panel.
     */
    void forget(UUID player) {
        selected.remove(player);
        pages.remove(player);
    }

    record Entry(UUID id, String title, String description, int paintings, int votes, boolean published) {}
    record PaintingRow(UUID id, String motif, String location, boolean loaded) {}
    record Overview(Entry entry, List<PaintingRow> paintings, boolean owner, boolean voted, boolean tour) {
        /**
         * Copies the list so that later changes to the caller's list cannot alter a built
         * overview. `List.copyOf` throws on a null list or a null element.
         */
        Overview { paintings = List.copyOf(paintings); }
    }
    interface Actions {
        void caption(Player player, UUID exhibition, UUID painting, int page);
        boolean touring(Player player);
        void stop(Player player);
        boolean filtered(Player player);
        void filter(Player player);
        boolean allowed(Player player, UUID exhibition);
        Result change(Player player, UUID exhibition, String action, String value);
        void open(Player player, UUID exhibition);
        void tour(Player player, UUID exhibition);
    }

    /**
     * Builds the row-selection handler. The permission check comes first, so a denied player's
     * stored selection stays unchanged. The browser passes a null exhibition here.
     */
    private Ui.Change<String> select(PanelContext ctx, UUID exhibition, Actions actions) {
        return (a, key) -> {
            if (!actions.allowed(a.player(), exhibition)) return Result.error(ctx.text("denied"));
            selected.put(a.player().getUniqueId(), key);
            a.refresh();
            return Result.ok();
        };
    }

    /**
     * Builds the page-turn handler. It clears the selection so that the new page highlights its
     * first row instead of looking for a key that is no longer on the page.
     */
    private Ui.Change<Integer> turn(PanelContext ctx, UUID exhibition, Actions actions) {
        return (a, page) -> {
            if (!actions.allowed(a.player(), exhibition)) return Result.error(ctx.text("denied"));
            pages.put(a.player().getUniqueId(), page);
            selected.remove(a.player().getUniqueId());
            a.refresh();
            return Result.ok();
        };
    }


    Panel browser(PanelContext ctx, List<Entry> entries, Actions actions) {
        UUID player = ctx.player().getUniqueId();
        // Uses the stored state, with page 0 for a player who has none, and binds the handlers
        // with no exhibition id.
        return browser(ctx, entries, selected.get(player), pages.getOrDefault(player, 0),
            actions, select(ctx, null, actions), turn(ctx, null, actions));
    }

    Panel detail(PanelContext ctx, Overview overview, Actions actions) {
        UUID player = ctx.player().getUniqueId();
        // Binds the handlers to this exhibition's id, so `allowed` is checked against it on every
        // select and page turn.
        return detail(ctx, overview, selected.get(player), pages.getOrDefault(player, 0),
            actions, select(ctx, overview.entry().id(), actions), turn(ctx, overview.entry().id(), actions));
    }

    static Panel browser(PanelContext ctx, List<Entry> entries, String selected, int requestedPage, Actions actions, Ui.Change<String> select, Ui.Change<Integer> turn) {
        int pages = pages(entries.size());
        // `pages` is always at least 1, so the range is valid even for an empty list. For example,
        // 20 entries give 3 pages, and a stored page of 5 renders as page 2.
        int page = Math.clamp(requestedPage, 0, pages - 1);
        List<Entry> rows = slice(entries, page);
        // Falls back to the first row when the stored key is absent or not on this page. It is
        // null only when the page is empty, in which case the detail column stays empty.
        Entry chosen = rows.stream().filter(r -> r.id().toString().equals(selected)).findFirst()
            .orElse(rows.isEmpty() ? null : rows.getFirst());
        Ui.ListView list = Ui.list("exhibitions").items(rows, r -> Ui.listItem(r.id().toString(), r.title())
            .icon(Ui.item(Material.PAINTING))
            .subtitle(ctx.text("exhibitions.summary", "count", r.paintings(), "votes", r.votes())))
            .selected(chosen == null ? null : chosen.id().toString()).empty(ctx.text("panel.empty"))
            .onSelect(select).grow(2);
        Ui.Box detail = Ui.col().gap(6).grow(3);
        if (chosen != null) detail.children(Ui.heading(chosen.title()), Ui.text(chosen.description()),
            status(ctx, chosen), stats(ctx, chosen), Ui.button("open").label(ctx.text("panel.open"))
                .icon(Ui.item(Material.PAINTING)).primary().onClick(a -> { a.closeAndThen(p -> actions.open(p, chosen.id())); return Result.ok(); }));
        Ui.Form create = Ui.form("create", ctx.text("exhibitions.create")).child(Ui.input("name", ctx.text("exhibitions.name-prompt")).maxLength(24))
            .onSubmit((a, values) -> MotifPanel.refresh(a, actions.change(a.player(), null, "create", value(values, "name"))));
        // The label reflects whether a filter is active. Clicking it always calls `filter`, which
        // applies or clears it.
        Ui.Button search = Ui.button("filter").label(ctx.text(actions.filtered(ctx.player()) ? "qol.clear-filter" : "qol.filter"))
            .onClick(a -> { a.closeAndThen(actions::filter); return Result.ok(); });
        Panel panel = Panel.page(ctx.text("exhibitions.title")).subtitle(ctx.text("exhibitions.description"))
            .icon(Ui.item(Material.PAINTING)).size(Panel.Size.LARGE)
            .child(Ui.tabs("exhibition-tabs").tab("browse", ctx.text("panel.browse"), Ui.row().gap(8).children(list, detail))
                .tab("create", ctx.text("exhibitions.create"), create)).footer(search);
        // The end-tour button appears only while touring. It refreshes in place so the button
        // disappears at once.
        if (actions.touring(ctx.player())) panel.footer(Ui.button("end-tour").label(ctx.text("exhibitions.end-tour"))
            .onClick(a -> { actions.stop(a.player()); a.refresh(); return Result.ok(); }));
        // The paging buttons are appended after the other footer buttons.
        return footer(ctx, panel, page, pages, turn);
    }

    static Panel detail(PanelContext ctx, Overview o, String selected, int requestedPage, Actions actions, Ui.Change<String> select, Ui.Change<Integer> turn) {
        Entry e = o.entry();
        int pages = pages(o.paintings().size());
        int page = Math.clamp(requestedPage, 0, pages - 1);
        List<PaintingRow> rows = slice(o.paintings(), page);
        // Uses the same fallback as the browser: the stored key if it is on this page, else the
        // first row, else null.
        PaintingRow chosen = rows.stream().filter(r -> r.id().toString().equals(selected)).findFirst()
            .orElse(rows.isEmpty() ? null : rows.getFirst());
        Ui.ListView list = Ui.list("paintings").items(rows, r -> Ui.listItem(r.id().toString(), r.motif()).icon(Ui.item(Material.PAINTING))
            .subtitle(ctx.text(r.loaded() ? "exhibitions.loaded" : "exhibitions.unloaded")))
            .empty(ctx.text("panel.empty")).selected(chosen == null ? null : chosen.id().toString()).onSelect(select).grow(2);
        Ui.Box detail = Ui.col().gap(6).grow(3);
        if (chosen != null) {
            detail.children(Ui.heading(chosen.motif()), Ui.kv().id("painting-stats").row(ctx.text("panel.location"), chosen.location()),
                Ui.badge(ctx.text(chosen.loaded() ? "exhibitions.loaded" : "exhibitions.unloaded")));
            if (o.owner()) detail.child(Ui.button("edit-caption").label(ctx.text("exhibitions.edit-caption")).onClick(a -> {
                // Passes the current page so the caption editor has the painting's page position
                // when it hands control back.
                a.closeAndThen(p -> actions.caption(p, e.id(), chosen.id(), page)); return Result.ok();
            }));
            // Removal asks for confirmation and sends the painting id as the change value.
            if (o.owner()) detail.child(Ui.button("remove").label(ctx.text("panel.remove")).icon(Ui.item(Material.BARRIER)).danger()
                .confirm(ctx.text("panel.remove"), ctx.text("panel.remove-confirm"))
                .onClick(a -> MotifPanel.refresh(a, actions.change(a.player(), e.id(), "remove", chosen.id().toString()))));
        }
        Ui.Tabs tabs = Ui.tabs("exhibition-tabs")
            .tab("paintings", ctx.text("panel.paintings"), Ui.row().gap(8).children(list, detail));
        // Only the owner gets the manage tab. Non-owners instead get the vote toggle added further
        // down.
        if (o.owner()) {
            Ui.Box tools = Ui.col().gap(8).children(
                Ui.button("add").label(ctx.text("exhibitions.add")).icon(Ui.item(Material.PAINTING))
                    .onClick(a -> MotifPanel.refresh(a, actions.change(a.player(), e.id(), "add", ""))),
                edit(ctx, actions, e, "title", "exhibitions.title-prompt", e.title(), 64),
                edit(ctx, actions, e, "description", "exhibitions.description-prompt", e.description(), 240),
                Ui.toggle("published", ctx.text("exhibitions.publish")).value(e.published()).onChange((a, value) ->
                    MotifPanel.refresh(a, actions.change(a.player(), e.id(), "publish", value.toString()))),
                Ui.button("delete").label(ctx.text("exhibitions.delete")).icon(Ui.item(Material.BARRIER)).danger()
                    .confirm(ctx.text("exhibitions.delete"), ctx.text("exhibitions.delete-confirm"))
                    .onClick(a -> {
                        // On failure the panel stays open and the returned error is shown. Only a
                        // successful delete closes the panel and opens the browser, since the
                        // exhibition no longer exists.
                        Result result = actions.change(a.player(), e.id(), "delete", "");
                        if (result.success()) a.closeAndThen(p -> actions.open(p, null));
                        return result;
                    }));
            tabs.tab("manage", ctx.text("panel.settings"), tools);
        }
        Panel panel = Panel.page(e.title()).subtitle(e.description()).icon(Ui.item(Material.PAINTING))
            .size(Panel.Size.LARGE).children(status(ctx, e), stats(ctx, e), tabs);
        // The vote toggle is sent as the text "true" or "false".
        if (!o.owner()) panel.child(Ui.toggle("vote", ctx.text("exhibitions.vote")).value(o.voted())
            .onChange((a, value) -> MotifPanel.refresh(a, actions.change(a.player(), e.id(), "vote", value.toString()))));
        panel.footer(Ui.button("back").label(ctx.text("exhibitions.back")).icon(Ui.item(Material.BOOK)).ghost()
            .onClick(a -> { a.closeAndThen(p -> actions.open(p, null)); return Result.ok(); }));
        if (o.tour()) panel.footer(Ui.button("tour").label(ctx.text("exhibitions.tour")).icon(Ui.item(Material.COMPASS))
            .primary().onClick(a -> { a.closeAndThen(p -> actions.tour(p, e.id())); return Result.ok(); }));
        if (actions.touring(ctx.player())) panel.footer(Ui.button("end-tour").label(ctx.text("exhibitions.end-tour"))
            .onClick(a -> { actions.stop(a.player()); a.refresh(); return Result.ok(); }));
        return footer(ctx, panel, page, pages, turn);
    }

    /**
     * Each form is named `edit-` plus the field, and its input key is the field itself, so
     * `value(values, field)` reads back exactly this input. The input is prefilled with the
     * current value and capped at `length` characters.
     */
    private static Ui.Form edit(PanelContext ctx, Actions actions, Entry e, String field, String prompt, String value, int length) {
        return Ui.form("edit-" + field, ctx.text("panel.save")).child(Ui.input(field, ctx.text(prompt)).value(value).maxLength(length))
            .onSubmit((a, values) -> MotifPanel.refresh(a, actions.change(a.player(), e.id(), field, value(values, field))));
    }
    /**
     * A missing or non-string value becomes an empty string, so `change` never receives null from
     * a form.
     */
    private static String value(Map<String, Object> values, String key) { return values.get(key) instanceof String value ? value : ""; }
    private static Ui.Badge status(PanelContext ctx, Entry e) {
        return Ui.badge(ctx.text(e.published() ? "exhibitions.public" : "exhibitions.private"));
    }
    private static Ui.Kv stats(PanelContext ctx, Entry e) {
        return Ui.kv().id("exhibition-stats").row(ctx.text("panel.paintings"), String.valueOf(e.paintings()))
            .row(ctx.text("panel.votes"), String.valueOf(e.votes()));
    }

    /**
     * Ceiling division with a minimum of one page. For example, 0 or 9 items give 1 page and 10
     * items give 2.
     */
    private static int pages(int count) { return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE); }
    /**
     * Returns a view onto the caller's list, not a copy. The page must already be clamped, because
     * a start index past the end throws. An empty list on page 0 yields `subList(0, 0)`.
     */
    private static <T> List<T> slice(List<T> rows, int page) { return rows.subList(page * PAGE_SIZE, Math.min(rows.size(), (page + 1) * PAGE_SIZE)); }
    /**
     * Both buttons route through `turn`, so page changes are permission-checked like selections.
     * On page 2 of 3, `next` is disabled because 3 ≥ 3, while `previous` turns to 1.
     */
    private static Panel footer(PanelContext ctx, Panel panel, int page, int pages, Ui.Change<Integer> turn) {
        return panel.footer(Ui.button("previous").label(ctx.text("exhibitions.previous"))
            .icon(Ui.item(Material.ARROW)).ghost().disabled(page == 0).onClick(a -> turn.handle(a, page - 1)),
            Ui.button("next").label(ctx.text("exhibitions.next"))
                .icon(Ui.item(Material.ARROW)).ghost().disabled(page + 1 >= pages).onClick(a -> turn.handle(a, page + 1)));
    }
}

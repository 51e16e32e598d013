/*
 * Parses the text after the paint command and routes it: with no words a player gets their own
 * menu, the five player subcommands need a player sender, and the staff subcommands need
 * PaintFeature.moderator to accept the sender. Completion follows the same split, offering
 * subcommand names by prefix and, for staff, argument candidates drawn from the artwork store,
 * online players, bans or the archive. Store outcomes arrive as ArtworkStore.Result values and are
 * reported through PaintFeature.result or language keys, while apply and line turn an artwork's
 * hidden, locked and approval flags into a displayed state.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Command completion and command execution for the paint subcommands. */
final class PaintCommands {
    static final List<String> PLAYER = List.of("new", "brush", "tools", "list", "submit");
    static final List<String> STAFF = List.of(
            "review", "info", "hide", "show", "lock", "unlock", "approve", "dismiss",
            "delete", "ban", "unban", "bans", "restore");

    private PaintCommands() {
    }

    static List<String> suggest(PaintFeature paint, CommandSender sender, String first) {
        // A space in the prefix means more than the subcommand was typed, so nothing is suggested.
        String prefix = first == null ? "" : first.toLowerCase(Locale.ROOT);
        if (prefix.contains(" ")) return List.of();
        List<String> visible = new ArrayList<>();
        if (sender instanceof Player) visible.addAll(PLAYER);
        // When paint is null the staff names are listed without any permission check.
        if (paint == null || paint.moderator(sender)) visible.addAll(STAFF);
        return visible.stream().filter(candidate -> candidate.startsWith(prefix)).toList();
    }

    static List<String> complete(PaintFeature paint, CommandSender sender,
            String[] words, String partial) {
        // words[1] holds the subcommand, so up to two words means it is still being typed.
        if (words.length <= 2) return suggest(paint, sender, partial);
        if (paint == null || !paint.moderator(sender)) return List.of();
        String action = words[1].toLowerCase(Locale.ROOT);
        String prefix = words[words.length - 1].toLowerCase(Locale.ROOT);
        // Only the console is offered a typed confirm, matching run, where players go through
        // confirmDeletion instead.
        if (words.length == 4 && action.equals("delete") && !(sender instanceof Player)
                && "confirm".startsWith(prefix)) return List.of("confirm");
        if (words.length != 3) return List.of();
        Stream<String> candidates = switch (action) {
            case "info", "hide", "show", "lock", "unlock", "approve", "dismiss", "delete" ->
                    paint.store.all().stream().map(work -> work.id.toString());
            case "ban" -> Bukkit.getOnlinePlayers().stream().map(Player::getName);
            case "unban" -> paint.store.bans().stream().map(ArtworkStore.Ban::name);
            // archived receives the prefix itself; the result is still filtered and sorted below
            // like every other list.
            case "restore" -> paint.store.archived(prefix).stream();
            default -> Stream.empty();
        };
        return candidates.filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted().toList();
    }

    static void run(PaintFeature paint, CommandSender sender, String argument) {
        String[] parts = argument == null || argument.isBlank()
                ? new String[0] : argument.strip().split("\\s+", 3);
        Player player = sender instanceof Player online ? online : null;
        if (parts.length == 0) {
            if (player != null) paint.menus.openMine(player);
            else paint.lang().send(sender, "paint.usage");
            return;
        }

        String subcommand = parts[0].toLowerCase(Locale.ROOT);
        if (PLAYER.contains(subcommand)) {
            if (player == null) {
                paint.lang().send(sender, "paint.usage");
                return;
            }
            switch (subcommand) {
                // Joining parts[1] and parts[2] with one space rebuilds the rest of the line, so a
                // name can contain spaces.
                case "new" -> paint.create(player, parts.length > 1
                        ? String.join(" ", Arrays.copyOfRange(parts, 1, parts.length)) : null);
                case "brush" -> paint.giveBrush(player);
                case "tools" -> paint.menus.openTools(player);
                case "submit" -> {
                    Artwork submitted = parts.length > 1
                            ? paint.store.find(parts[1]) : paint.painter(player).current;
                    paint.result(player, paint.submit(player, submitted));
                }
                // Only "list" reaches here, since every other player subcommand has its own case.
                default -> list(paint, sender, player.getUniqueId(), player.getName());
            }
            return;
        }

        if (!STAFF.contains(subcommand)) {
            paint.lang().send(sender, "paint.usage");
            return;
        }
        if (!paint.moderator(sender)) {
            paint.lang().send(sender, "denied");
            return;
        }
        switch (subcommand) {
            case "review" -> {
                // When indexPending reports true, the PENDING result and each pending action line
                // are sent before the review output itself.
                if (paint.store.indexPending()) {
                    paint.result(sender, ArtworkStore.Result.PENDING);
                    for (String action : paint.store.pendingActions) sender.sendMessage(action);
                }
                if (player != null && parts.length > 1) {
                    Artwork target = paint.store.find(parts[1]);
                    if (target != null) paint.menus.reviewDetail(player, target.id, false);
                    else paint.result(player, ArtworkStore.Result.MISSING);
                } else if (player != null) {
                    paint.menus.openReview(player);
                } else {
                    List<Artwork> review = paint.store.review();
                    // Twenty works per page, rounded up, at least one: 41 works give 3 pages.
                    int pages = Math.max(1, (review.size() + 19) / 20);
                    int page = 1;
                    if (parts.length > 1) {
                        try {
                            // Out-of-range numbers are clamped rather than rejected, e.g. 9 with 3
                            // pages shows page 3; only non-numbers print usage.
                            page = Math.clamp(Integer.parseInt(parts[1]), 1, pages);
                        } catch (NumberFormatException invalid) {
                            paint.lang().send(sender, "paint.usage");
                            return;
                        }
                    }
                    paint.lang().send(sender, "paint.menu-review-title", "count", review.size());
                    if (review.isEmpty()) {
                        paint.lang().send(sender, "paint.menu-review-empty");
                        return;
                    }
                    sender.sendMessage("/vgallery artworks review " + page + " / " + pages);
                    // Page 3 of 41 works takes indices 40 up to 41, so the last page may be short.
                    for (Artwork work : review.subList((page - 1) * 20,
                            Math.min(page * 20, review.size()))) {
                        line(paint, sender, work);
                    }
                }
            }
            case "restore" -> {
                try {
                    // A missing id becomes "", which UUID.fromString rejects, so it is reported as
                    // INVALID like a malformed id.
                    UUID id = UUID.fromString(parts.length > 1 ? parts[1] : "");
                    ArtworkStore.Result result = paint.store.restore(id);
                    if (result == ArtworkStore.Result.SAVED) {
                        // Only after a successful restore is the artwork's map view attached
                        // again.
                        paint.maps.attach(paint.maps.view(paint.store.get(id)));
                    }
                    paint.result(sender, result);
                } catch (IllegalArgumentException invalid) {
                    paint.result(sender, ArtworkStore.Result.INVALID);
                }
            }
            case "bans" -> {
                Collection<ArtworkStore.Ban> bans = paint.store.bans();
                if (bans.isEmpty()) paint.lang().send(sender, "paint.bans-none");
                for (ArtworkStore.Ban ban : bans) {
                    paint.lang().send(sender, "paint.bans-line", "player", ban.name(),
                            "reason", ban.reason().isEmpty() ? "-" : ban.reason(), "by", ban.by());
                }
            }
            case "ban", "unban" -> {
                if (parts.length < 2) {
                    paint.lang().send(sender, "paint.usage");
                    return;
                }
                // null means the name could not be resolved to a player.
                Map.Entry<UUID, String> target = paint.player(parts[1]);
                if (target == null) {
                    paint.lang().send(sender, "paint.unknown-player", "player", parts[1]);
                    return;
                }
                // The ban reason is the rest of the line after the name, or empty when none was
                // given.
                ArtworkStore.Result result = subcommand.equals("ban")
                        ? paint.ban(sender, target.getKey(), target.getValue(),
                        parts.length > 2 ? parts[2] : "")
                        : paint.unban(sender, target.getKey(), target.getValue());
                if (result == ArtworkStore.Result.SAVED) {
                    paint.lang().send(sender, subcommand.equals("ban")
                            ? "paint.ban-done" : "paint.unban-done", "player", target.getValue());
                } else paint.result(sender, result);
            }
            // Reached by info, hide, show, lock, unlock, approve, dismiss and delete, the staff
            // subcommands that take an artwork id.
            default -> {
                if (parts.length < 2) {
                    paint.lang().send(sender, "paint.usage");
                    return;
                }
                Artwork work = paint.store.find(parts[1]);
                if (work == null) {
                    paint.lang().send(sender, "paint.unknown-artwork", "id", parts[1]);
                    return;
                }
                if (subcommand.equals("info")) {
                    info(paint, sender, work);
                    return;
                }
                PaintFeature.Moderation action =
                        PaintFeature.Moderation.valueOf(subcommand.toUpperCase(Locale.ROOT));
                if (action == PaintFeature.Moderation.DELETE) {
                    if (player != null) {
                        paint.confirmDeletion(player, work);
                        return;
                    }
                    // The console must repeat the full id, not a short one, followed by confirm;
                    // anything else prints the artwork details and stops.
                    if (parts.length != 3 || !parts[2].equalsIgnoreCase("confirm")
                            || !parts[1].equalsIgnoreCase(work.id.toString())) {
                        paint.lang().send(sender, "qol.console-delete",
                                "name", work.name, "artist", work.artistName, "id", work.id);
                        return;
                    }
                }
                apply(paint, sender, work, action);
            }
        }
    }

    static void apply(PaintFeature paint, CommandSender sender, Artwork work,
            PaintFeature.Moderation action) {
        // Picks the message key, e.g. HIDE sends "paint.moderated-hide".
        String actionName = action.name().toLowerCase(Locale.ROOT);
        ArtworkStore.Result result = paint.moderate(sender, work, action);
        if (result == ArtworkStore.Result.SAVED) {
            // Hidden wins; otherwise, with approval on and the work unapproved, it is a published
            // draft or pending by publishedSnapshot; otherwise visible.
            paint.lang().send(sender, "paint.moderated-" + actionName,
                    "name", work.name, "artist", work.artistName, "state",
                    paint.lang().plain(sender, work.hidden
                            ? "paint.state-hidden"
                            : paint.approval() && !work.approved
                            ? (work.publishedSnapshot
                            ? "paint.state-published-draft" : "paint.state-pending")
                            : "paint.state-visible"));
        } else paint.result(sender, result);
    }

    private static void list(PaintFeature paint, CommandSender sender, UUID artist, String name) {
        List<Artwork> works = paint.store.byArtist(artist);
        paint.lang().send(sender, "paint.list-head", "player", name, "count", works.size());
        for (Artwork work : works) line(paint, sender, work);
    }

    private static void line(PaintFeature paint, CommandSender sender, Artwork work) {
        // Unlike apply, locked is shown between hidden and pending, and published drafts are shown
        // as pending.
        paint.lang().send(sender, "paint.list-line", "id", work.shortId(), "name", work.name,
                "artist", work.artistName, "count", work.reports.size(), "state",
                paint.lang().plain(sender, work.hidden ? "paint.state-hidden"
                        : work.locked ? "paint.state-locked"
                        : paint.approval() && !work.approved
                        ? "paint.state-pending" : "paint.state-visible"));
    }

    private static void info(PaintFeature paint, CommandSender sender, Artwork work) {
        line(paint, sender, work);
        // info adds the map id, the copy setting and one line per report after the summary line.
        paint.lang().send(sender, "paint.info-map", "map", work.mapId,
                "copies", paint.lang().plain(sender,
                        work.copyAllowed ? "paint.copies-short-on" : "paint.copies-short-off"));
        for (Artwork.Report report : work.reports.values()) {
            paint.lang().send(sender, "paint.menu-report-line", "reporter", report.reporterName(),
                    "reason", report.reason().isEmpty() ? "-" : report.reason());
        }
    }
}

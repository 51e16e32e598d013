/*
 * Lets players change a painting's motif with an empty hand when the companion plugin is absent. A
 * right-click starts a per-player session keyed by player UUID. While the session lasts, hotbar
 * scrolling steps the motif. A second right-click on the same painting, or looking away, ends it.
 * A sneaking right-click steps the motif once without opening a session. Every change first passes
 * eligible and then allowed, which fires a ProtectionProbe through the plugin manager and obeys
 * its allowed() result. Sessions live only in memory, expire 20 seconds after their last change
 * and are dropped on quit.
 */
package at.pelnolin.vystormgallery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Art;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Interacting changes paintings when Vystorm Core is absent. */
final class LiteMode implements Listener {

    static final String NOTICE = "Running in Lite mode. Install "
            + "Vystorm Core for menus, settings and more: "
            + "https://www.spigotmc.org/resources/vystorm-core.139848/";

    private final Plugin plugin;
    private final NamespacedKey ownerKey;
    private final ProtectionProbe.Sealer sealer = new ProtectionProbe.Sealer();
    /**
     * Holds the painting's UUID and a System.nanoTime start, which is renewed after every applied
     * scroll.
     */
    private record Session(UUID painting, long started) {}
    /**
     * Keyed by player UUID, so each player has at most one open session.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    LiteMode(Plugin plugin) {
        this.plugin = plugin;
        this.ownerKey = new NamespacedKey(plugin, "owner");
    }

    void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info(NOTICE);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(NOTICE);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        sessions.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Needs the use permission, a non-spectator game mode and an empty main hand. The owner read
     * from the painting may be null, and Cycle.canEdit decides that case along with the bypass
     * permission.
     */
    private boolean eligible(Player player, Painting painting) {
        if (!player.hasPermission("vystormgallery.use")
                || player.getGameMode() == GameMode.SPECTATOR
                || !player.getInventory().getItemInMainHand()
                        .getType().isAir()) {
            return false;
        }
        String owner = painting.getPersistentDataContainer().get(
                ownerKey, PersistentDataType.STRING);
        return Cycle.canEdit(owner, player.getUniqueId().toString(),
                player.hasPermission("vystormgallery.bypass"));
    }

    private boolean allowed(Player player, Painting painting) {
        PluginManager manager = plugin.getServer().getPluginManager();
        // Unregistering before registering leaves the sealer registered once, however often this
        // runs.
        HandlerList.unregisterAll(sealer);
        manager.registerEvents(sealer, plugin);
        ProtectionProbe probe = new ProtectionProbe(player, painting);
        manager.callEvent(probe);
        return probe.allowed();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void click(PlayerInteractEntityEvent event) {
        // The probe fired by allowed arrives here as an interaction event, so returning for it
        // keeps click from re-entering itself. Off-hand duplicates are skipped as well.
        if (event instanceof ProtectionProbe
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof Painting painting)) {
            return;
        }
        Player player = event.getPlayer();
        if (!eligible(player, painting) || !allowed(player, painting)) {
            return;
        }
        event.setCancelled(true);
        UUID id = player.getUniqueId();
        // Removing the session up front means any accepted click ends an open session, sneaking
        // ones included. Only the last branch opens a new one.
        Session last = sessions.remove(id);
        if (player.isSneaking()) {
            flip(painting, 1);
        } else if (last != null
                && last.painting().equals(painting.getUniqueId())
                && !expired(last)) {
            player.sendMessage("Painting kept.");
        } else {
            sessions.put(id, new Session(
                    painting.getUniqueId(), System.nanoTime()));
            player.sendMessage("Scroll to change the painting. "
                    + "Look away or right-click again to keep it.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Session session = sessions.get(player.getUniqueId());
        Location to = event.getTo();
        if (session == null || to == null) {
            return;
        }
        // getTo is a foot position, so eye height is added to give the viewpoint for the 8-block
        // sight test.
        Location eye = to.clone().add(
                0.0, player.getEyeHeight(), 0.0);
        if (expired(session)
                || !PaintingSight.hits(player, eye, session.painting(),
                        8.0)) {
            sessions.remove(player.getUniqueId());
        }
    }

    /** A session lasts 20 seconds. */
    private static boolean expired(Session session) {
        // Elapsed time comes from subtracting nanoTime readings, and 20_000_000_000 ns is 20 s.
        // For example, a session started at 5e9 and checked at 26e9 has run 21e9 ns, so it is
        // expired.
        return System.nanoTime() - session.started()
                > 20_000_000_000L;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void scroll(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // The session is taken out before any check, so a hotbar change that is not applied ends
        // it.
        Session session = sessions.remove(id);
        int direction = Cycle.scroll(
                event.getPreviousSlot(), event.getNewSlot());
        if (session == null || direction == 0
                || expired(session)) {
            return;
        }
        Entity entity = plugin.getServer().getEntity(session.painting());
        // 64.0 is 8 squared, matching the 8-block sight range.
        if (!(entity instanceof Painting painting)
                || !painting.isValid()
                || !player.getWorld().equals(painting.getWorld())
                || painting.getLocation()
                        .distanceSquared(player.getLocation())
                        > 64.0
                || !PaintingSight.hits(player, player.getEyeLocation(),
                        session.painting(), 8.0)
                || !eligible(player, painting)
                || !allowed(player, painting)) {
            return;
        }
        // Cancelling keeps the held slot unchanged. The fresh session restarts the 20 s from this
        // change.
        event.setCancelled(true);
        sessions.put(id, new Session(
                session.painting(), System.nanoTime()));
        flip(painting, direction);
    }

    private static void flip(Painting painting, int direction) {
        step(painting, Registry.ART.stream().toList(), direction);
    }

    static void step(Painting painting, List<Art> motifs, int direction) {
        int current = motifs.indexOf(painting.getArt());
        // Offsets 1 to size-1 try every other motif at most once, in the scroll direction. setArt
        // with false returns false when a motif does not fit, so the next candidate is tried. If
        // none fits, the painting is left unchanged.
        for (int offset = 1; offset < motifs.size(); offset++) {
            Art candidate = motifs.get(Cycle.step(
                    current, motifs.size(), direction * offset));
            if (painting.setArt(candidate, false)) {
                return;
            }
        }
    }

}

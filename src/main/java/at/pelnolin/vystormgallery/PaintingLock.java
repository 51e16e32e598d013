/*
 * Keeps per-painting locks in the painting's own persistent data under three keys: the placer's
 * UUID, the lock owner's UUID and the owner's name for messages. The three feature switches are
 * set by load and can then only be narrowed by switches. canEdit is the core test; check adds the
 * "locked-by" message, and toggle, transfer and onBreak build on these. A painting counts as
 * locked exactly when the owner key is present, and the placer record also decides who may lock or
 * hand over an unlocked painting.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Owner-locks on paintings, stored in the painting's persistent data: who placed it, who
 *   owns the lock and the owner's name for messages. */
final class PaintingLock {

    private final GalleryPlugin plugin;
    private final PlatformCompatInterface platform;

    /**
     * All three keys live in the namespace of plugin.owner, so the stored values persist across
     * restarts as long as that namespace stays the same.
     */
    private final NamespacedKey ownerKey;
    private final NamespacedKey nameKey;
    private final NamespacedKey placerKey;

    /**
     * Every switch starts on; load resets them from config and switches can only clear them.
     */
    private boolean enabled = true;
    private boolean protectBreak = true;
    private boolean protectExplosions = true;

    PaintingLock(GalleryPlugin plugin, PlatformCompatInterface platform) {
        this.plugin = plugin;
        this.platform = platform;
        this.placerKey = new NamespacedKey(plugin.owner, "placer");
        this.ownerKey = new NamespacedKey(plugin.owner, "owner");
        this.nameKey = new NamespacedKey(plugin.owner, "owner-name");
    }

    void load(ConfigurationSection section) {
        // A missing section turns every feature on, and a missing key inside a section also
        // defaults to true.
        this.enabled = section == null || section.getBoolean("enabled", true);
        this.protectBreak = section == null || section.getBoolean("protect-break", true);
        this.protectExplosions = section == null || section.getBoolean("protect-explosions", true);
    }

    /** Remembers who placed it. */
    void placed(Player player, Painting painting) {
        painting.getPersistentDataContainer()
            .set(placerKey, PersistentDataType.STRING, player.getUniqueId().toString());
    }

    /** Hands a locked painting (or just the placer record) to another player. */
    boolean transfer(Player from, Painting painting, Player to) {
        // A null recipient, a disabled feature or a sender without the lock permission ends the
        // transfer silently; only the flag check below tells the sender anything.
        if (!enabled || to == null || !from.hasPermission("vystormgallery.lock")) {
            return false;
        }
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINTING_LOCK, from, painting.getLocation())) {
            return false;
        }
        if (!plugin.mayInteract(from, painting)) {
            return false;
        }
        PersistentDataContainer data = painting.getPersistentDataContainer();
        // An unlocked painting falls back to its placer record, so whoever placed it may hand it
        // over before it is ever locked.
        String owner = owner(painting);
        if (owner == null) {
            owner = data.get(placerKey, PersistentDataType.STRING);
        }
        // If there is neither owner nor placer, owner is null and the equals test fails, so only
        // bypass holders may transfer.
        boolean allowed = from.getUniqueId().toString().equals(owner)
            || from.hasPermission("vystormgallery.bypass");
        if (!allowed) {
            return false;
        }
        // Only an existing lock is rewritten; an unlocked painting stays unlocked and just gets a
        // new placer.
        if (owner(painting) != null) {
            data.set(ownerKey, PersistentDataType.STRING, to.getUniqueId().toString());
            data.set(nameKey, PersistentDataType.STRING, to.getName());
        }
        // The placer record always moves to the recipient, so the sender also loses the right to
        // lock the painting later.
        placed(to, painting);
        return true;
    }

    boolean enabled() {
        return enabled;
    }

    /** In-game switches: each one can only turn a configured feature off, never back on. */
    void switches(boolean locks, boolean breaking, boolean explosions) {
        // Each flag is ANDed with its current value, so passing true leaves a feature off if load
        // or an earlier call turned it off.
        this.enabled = this.enabled && locks;
        this.protectBreak = this.protectBreak && breaking;
        this.protectExplosions = this.protectExplosions && explosions;
    }

    /** UUID of the owner, or {@code null} if the painting is public. */
    String owner(Painting painting) {
        return painting.getPersistentDataContainer()
            .get(ownerKey, PersistentDataType.STRING);
    }

    String ownerName(Painting painting) {
        String name = painting.getPersistentDataContainer()
            .get(nameKey, PersistentDataType.STRING);
        // The "?" fallback keeps messages readable when an owner key exists but the name key does
        // not.
        return name == null ? "?" : name;
    }

    boolean canEdit(Player player, Painting painting) {
        // Editing is allowed when locks are off entirely, when Cycle.canEdit accepts the stored
        // owner (which is null on public paintings) for this player and bypass permission, or when
        // the lock flag is not allowed here.
        return !enabled
            || Cycle.canEdit(owner(painting), player.getUniqueId().toString(),
                player.hasPermission("vystormgallery.bypass"))
            // Where the lock flag is off, locks have no effect.
            || !plugin.flags.allowed(GalleryFlags.Key.PAINTING_LOCK, player, painting.getLocation());
    }

    /** Like {@link #canEdit}, but tells you. */
    boolean check(Player player, Painting painting) {
        if (canEdit(player, painting)) {
            return true;
        }
        // The refusal goes to the action bar, not chat, naming the stored owner.
        platform.sendActionBar(player, plugin.lang().component(player, "locked-by",
            "owner", ownerName(painting)));
        return false;
    }

    /** Toggles: locks a public painting, unlocks a locked one the player may edit. */
    boolean toggle(Player player, Painting painting) {
        if (!enabled) {
            plugin.lang().send(player, "feature-off");
            return false;
        }
        if (!player.hasPermission("vystormgallery.lock")) {
            plugin.lang().send(player, "denied");
            return false;
        }
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINTING_LOCK, player, painting.getLocation())) {
            return false;
        }
        // The lock check comes before mayInteract, so a foreign lock produces the "locked-by"
        // notice rather than a generic denial.
        if (!check(player, painting)) {
            return false; // foreign lock: that is a notification, not an error
        }
        if (!plugin.mayInteract(player, painting)) {
            plugin.lang().send(player, "denied");
            return false;
        }
        PersistentDataContainer data = painting.getPersistentDataContainer();
        // A locked painting the player may edit is unlocked by removing both the owner and the
        // name key; the placer record stays.
        if (owner(painting) != null) {
            data.remove(ownerKey);
            data.remove(nameKey);
            plugin.lang().send(player, "unlocked");
            return true;
        }
        // Locking a public painting is refused only when a placer is recorded, it is someone else
        // and the player lacks bypass; paintings without a placer record can be locked by anyone
        // who got this far.
        String placer = data.get(placerKey, PersistentDataType.STRING);
        if (placer != null && !placer.equals(player.getUniqueId().toString())
                && !player.hasPermission("vystormgallery.bypass")) {
            // Taking someone else's creation is ownership theft, not locking.
            plugin.lang().send(player, "denied");
            return false;
        }
        data.set(ownerKey, PersistentDataType.STRING, player.getUniqueId().toString());
        data.set(nameKey, PersistentDataType.STRING, player.getName());
        plugin.lang().send(player, "locked");
        return true;
    }

    /** Protects locked paintings against explosions and against being broken by others. */
    public void onBreak(HangingBreakEvent event) {
        // Public paintings, and all paintings while locks are disabled, are never protected here.
        if (!enabled || !(event.getEntity() instanceof Painting painting)
                || owner(painting) == null) {
            return;
        }
        if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION) {
            // Explosions are blocked only when explosion protection is on and the lock flag is
            // allowed at the location; this flags call is given no player.
            if (protectExplosions && plugin.flags.allowed(GalleryFlags.Key.PAINTING_LOCK, painting.getLocation())) {
                event.setCancelled(true);
            }
            return;
        }
        // Breaks with no removing entity, such as physics or obstruction causes, are not
        // protected.
        if (!protectBreak || !(event instanceof HangingBreakByEntityEvent byEntity)) {
            return;
        }
        Entity remover = byEntity.getRemover();
        // A projectile is judged by its shooter when the shooter is an entity, so an arrow fired
        // by the owner may break the owner's painting.
        if (remover instanceof Projectile shot && shot.getShooter() instanceof Entity shooter) {
            remover = shooter; // the shooter answers for the arrow
        }
        if (remover instanceof Player player) {
            if (canEdit(player, painting)) {
                return; // the owner and bypassing players may break it
            }
        } else if (!plugin.flags.allowed(GalleryFlags.Key.PAINTING_LOCK, painting.getLocation())) {
            // Without a player, the lock flag at the location alone decides.
            return;
        }
        // Reached by players who may not edit and by non-player removers where the flag is
        // allowed; only players receive a message.
        event.setCancelled(true);
        if (remover instanceof Player player) {
            platform.sendActionBar(player, plugin.lang().component(player, "locked-by",
                "owner", ownerName(painting)));
        }
    }

}

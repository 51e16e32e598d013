/* Stand-in for a Paper server player: records what it receives and performs gestures that fire the real events. */
package standin.paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Art;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class StubPlayer extends StubEntity implements Player {
    private final StubServer server;
    private final String name;
    private final StubPlayerInventory inventory = new StubPlayerInventory(this);
    private final InventoryView crafting;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final List<MapView> sentMaps = new ArrayList<>();
    private Location location;
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Locale locale = Locale.US;
    private boolean sneaking;
    private int protocolVersion = 767;
    private boolean op;
    private boolean online;
    private int totalExp;
    private int level;
    private float exp;

    StubPlayer(StubServer server, String name, UUID id, Location at) {
        super((StubWorld) at.getWorld(), id);
        this.server = server;
        this.name = name;
        this.location = at.clone();
        crafting = new InventoryView(new StubCraftingInventory(this, InventoryType.CRAFTING), inventory, this);
        view = crafting;
    }

    void online(boolean online) {
        this.online = online;
    }

    // Recorded output.

    public List<String> messages() {
        return messages;
    }

    public List<String> actionBars() {
        return actionBars;
    }

    public List<String> sounds() {
        return sounds;
    }

    public List<String> particles() {
        return particles;
    }

    public List<MapView> sentMaps() {
        return sentMaps;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.out(name, message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StubServer.plain(message, locale));
    }

    @Override
    public void sendActionBar(Component message) {
        String text = StubServer.plain(message, locale);
        actionBars.add(text);
        server.out(name, "[action bar] " + text);
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        playSound(at, sound.getKey().toString(), volume, pitch);
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        sounds.add(sound);
        server.out(name, "[sound] " + sound);
    }

    @Override
    public void sendMap(MapView map) {
        sentMaps.add(map);
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        String text = particle.name().toLowerCase(Locale.ROOT);
        particles.add(text);
        server.out(name, "[particle] " + text);
    }

    // State.

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StubServer getServer() {
        return server;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** Paper's client protocol number (767 is 1.21); read reflectively by the screen editor. */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants or denies a permission explicitly; without it the plugin.yml default applies, and an op has all. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        // Unlike Bukkit, an op here also passes a permission whose plugin.yml default is false,
        // because op is checked before the default; in Bukkit a false default is false for
        // everyone, ops included.
        return set != null ? set : op || server.permissionDefault(permission);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public void giveExp(int amount) {
        totalExp += amount;
        exp += (float) amount / toNextLevel();
        while (exp >= 1) {
            exp = (exp - 1) * toNextLevel();
            level++;
            exp /= toNextLevel();
        }
    }

    private int toNextLevel() {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public int getTotalExperience() {
        return totalExp;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // Position.

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location to) {
        // Bukkit fires PlayerTeleportEvent here and returns false when it is cancelled; this stub
        // fires no event and always returns true.
        world.move(this, (StubWorld) to.getWorld());
        location = to.clone();
        return true;
    }

    /** Turns yaw and pitch so that the eyes face the point. */
    public void lookAt(double x, double y, double z) {
        Location eye = getEyeLocation();
        location.setDirection(new Vector(x - eye.getX(), y - eye.getY(), z - eye.getZ()));
    }

    @Override
    public double getEyeHeight() {
        // Fixed at the standing height, even while sneaking; the server gives a lower eye height
        // to a crouching player.
        return 1.62;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Always 0.6 wide and 1.8 tall; the server shrinks the box while the player crouches.
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3,
            location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3);
    }

    // Inventories.

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // The server fires InventoryOpenEvent and opens nothing when it is cancelled; this stub
        // fires no open event and always opens the view.
        closeInventory();
        view = new InventoryView(top, inventory, this);
        top.getViewers().add(this);
        if (top instanceof StubInventory stub && stub.title() != null) {
            server.out(name, "[inventory] " + StubServer.plain(stub.title(), locale));
        }
        return view;
    }

    @Override
    public void closeInventory() {
        // The server fires InventoryCloseEvent here and drops a cursor item that no longer fits;
        // this stub fires no close event, and whatever addItem cannot place is not dropped.
        view.getTopInventory().getViewers().remove(this);
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
        view = crafting;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    // Gestures: each fires the real event and applies the vanilla outcome when it is not cancelled.

    private <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    public PlayerInteractEntityEvent rightClick(Entity clicked) {
        PlayerInteractEntityEvent event = call(new PlayerInteractEntityEvent(this, clicked, EquipmentSlot.HAND));
        if (!event.isCancelled() && clicked instanceof StubItemFrame frame && !frame.isFixed()) {
            ItemStack hand = inventory.getItemInMainHand();
            if (!frame.getItem().getType().isAir()) {
                frame.setRotation(frame.getRotation().rotateClockwise());
            } else if (!hand.getType().isAir()) {
                frame.setItem(hand);
                if (gameMode != GameMode.CREATIVE) {
                    hand.setAmount(hand.getAmount() - 1);
                    inventory.setItem(EquipmentSlot.HAND, hand.getAmount() > 0 ? hand : null);
                }
            }
        }
        return event;
    }

    /** Hits the entity: a frame holding an item is damaged and drops it, a painting or an empty frame breaks; then the arm swings. */
    public void leftClick(Entity clicked) {
        if (clicked instanceof StubItemFrame frame && !frame.getItem().getType().isAir()) {
            if (!call(new EntityDamageByEntityEvent(this, frame, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1)).isCancelled()) {
                frame.setItem(null);
            }
        } else if (clicked instanceof StubHanging hanging && !call(new HangingBreakByEntityEvent(hanging, this)).isCancelled()) {
            hanging.getWorld().remove(hanging);
        }
        call(new PlayerAnimationEvent(this, PlayerAnimationType.ARM_SWING));
    }

    public PlayerItemHeldEvent scroll(int newSlot) {
        PlayerItemHeldEvent event = call(new PlayerItemHeldEvent(this, inventory.getHeldItemSlot(), newSlot));
        if (!event.isCancelled()) {
            inventory.setHeldItemSlot(newSlot);
        }
        return event;
    }

    /** A click on a raw slot of the open view (on a crafting result, a CraftItemEvent); plain clicks swap the slot with the cursor, shift clicks move to the other inventory. */
    public InventoryClickEvent click(int rawSlot, ClickType type) {
        InventoryView open = view;
        // The action comes only from shift and the cursor, so a plain click on an empty slot with
        // an empty cursor reports PICKUP_ALL; the server would report NOTHING.
        InventoryAction action = type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
            : cursor == null ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryType.SlotType slot = open.getSlotType(rawSlot);
        InventoryClickEvent event = call(slot == InventoryType.SlotType.RESULT ? new CraftItemEvent(open, slot, rawSlot, type, action)
            : new InventoryClickEvent(open, slot, rawSlot, type, action));
        Inventory clicked = open.getInventory(rawSlot);
        if (event.isCancelled() || clicked == null) {
            return event;
        }
        ItemStack item = open.getItem(rawSlot);
        if (type.isShiftClick()) {
            if (item != null) {
                open.setItem(rawSlot, null);
                Inventory other = clicked == open.getTopInventory() ? open.getBottomInventory() : open.getTopInventory();
                other.addItem(item).values().stream().findFirst().ifPresent(left -> open.setItem(rawSlot, left));
            }
        } else {
            open.setItem(rawSlot, cursor);
            cursor = item;
        }
        return event;
    }

    public PlayerInteractEvent leftClickAir() {
        PlayerInteractEvent event = interact(Action.LEFT_CLICK_AIR);
        call(new PlayerAnimationEvent(this, PlayerAnimationType.ARM_SWING));
        return event;
    }

    public PlayerInteractEvent rightClickAir() {
        return interact(Action.RIGHT_CLICK_AIR);
    }

    private PlayerInteractEvent interact(Action action) {
        ItemStack hand = inventory.getItemInMainHand();
        return call(new PlayerInteractEvent(this, action, hand.getType().isAir() ? null : hand, null, BlockFace.SELF, EquipmentSlot.HAND));
    }

    public PlayerMoveEvent move(Location to) {
        PlayerMoveEvent event = call(new PlayerMoveEvent(this, getLocation(), to.clone()));
        if (!event.isCancelled()) {
            teleport(event.getTo());
        }
        return event;
    }

    /** Hangs a painting in the block at {@code at}, facing {@code facing}; it is taken down again when the event is cancelled. */
    public HangingPlaceEvent placePainting(Location at, BlockFace facing, Art art) {
        StubWorld target = (StubWorld) at.getWorld();
        StubPainting painting = target.spawnPainting(at, facing, art);
        BlockFace back = facing.getOppositeFace();
        HangingPlaceEvent event = call(new HangingPlaceEvent(painting, this,
            target.getBlockAt(at.getBlockX() + back.getModX(), at.getBlockY() + back.getModY(), at.getBlockZ() + back.getModZ()),
            facing, EquipmentSlot.HAND, inventory.getItemInMainHand()));
        if (event.isCancelled()) {
            target.remove(painting);
        }
        return event;
    }

    /** Runs "/..." as a command; anything else goes to every online player as chat. */
    public void chat(String line) {
        // Bukkit's chat fires the chat event, or PlayerCommandPreprocessEvent for a command; this
        // stub fires neither and runs the command or broadcasts directly.
        if (line.startsWith("/")) {
            performCommand(line.substring(1));
        } else {
            server.broadcast("<" + name + "> " + line);
        }
    }
}

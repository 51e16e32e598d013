/*
 * Host example (not part of the plugin): runs the stand-in server with Vystorm Core's stand-in and
 * the plugin, ticking 20 times a second, and reads console lines. A line runs as a console command,
 * "join <name>" and "quit <name>" let a player in and out, "<name> /command" runs a command as that
 * player, and gestures act on paintings, frames, maps, chunks and the open panel, dialog, chest or
 * screen. "protect on" enables a protection plugin that refuses every interaction with entities.
 * Everything players receive is printed, sounds and particles too, and each painting's new motif.
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.standin.CoreStandIn;
import Vystorm.vystorm_core.standin.DialogService;
import Vystorm.vystorm_core.standin.ScreenService;
import Vystorm.vystorm_core.standin.Texts;
import standin.paper.StubCraftingInventory;
import standin.paper.StubInventory;
import standin.paper.StubPlayer;

public final class HostExample {
    private static final Map<UUID, List<Object>> SHOWN = new HashMap<>();
    private static final Map<UUID, List<int[]>> UNLOADED = new HashMap<>();
    private static final Map<UUID, String> MOTIFS = new HashMap<>();
    private static JavaPlugin protection;
    private static final String HELP = """
            <console command>          e.g. vgallery reload
            join <name> | quit <name>  a player joins or leaves
            op <name> | deop <name>    the player becomes an operator, or stops being one
            protect on|off             a protection plugin refuses every player's interaction with entities, or stops
            <name> /<command>          the player runs a command, e.g. Alex /vgallery
            <name> complete <line>     prints the tab completions for that line, e.g. Alex complete /vgallery po
            <name> place <motif>       hangs a painting on the wall three blocks in front of the player
            <name> frame               hangs an empty item frame on the wall three blocks in front of the player
            <name> hold <material> [map id]   a new item in the main hand: brush, map, painting, filled_map 3, air
            <name> click | left | air  right-clicks or hits what is in view (left: in the air if nothing), right-clicks the air
            <name> explode             an explosion breaks the painting or frame in view
            <name> sneak | scroll <slot>   toggles sneaking, scrolls the hotbar
            <name> walk <x> <y> <z>    walks there, still looking the same way
            <name> look <x> <y> <z>    turns to look at that point
            <name> copy table|grid|crafter   copies the held map with an empty map there; prints whether a copy came out
            <name> map                 prints the colours (index×pixels) the player sees on the held map, else the framed one in view
            <name> unload | load       unloads the chunk of what is in view (else the player's own), loads what the player unloaded
            <name> button <id> | select <list> <key> | toggle <id> on|off | number <id> <n> | tab <tabs> <tab>
            <name> input <id> <text> | choose <id> <value>
                                       uses a widget of the open panel (ids as the plugin names them)
            <name> form <id> <input> <text>   submits a panel form with that input's text
            <name> dialog <label> | answer [text]   presses a dialog button, or submits a prompt's text
            <name> chest <slot> [right|shift_left]  clicks a slot of the open chest
            <name> screen <widget> [right] | screen at <u> <v> [right]   clicks a widget or a point of the open screen
            <name> chests              the player's client shows no panels or screens (their chest fallbacks open)
            What opens (panel, dialog, chest, screen) is printed, and a panel or screen again when its texts change.
            stop                       ends the server""";

    public static void main(String[] args) throws Exception {
        String core = System.getProperty("core", "0.66.0");
        Host host = new Host(new File("run"), "absent".equals(core) ? null : core);
        host.server.setOutput((who, text) -> System.out.println("[" + who + "] " + text));
        protection = host.server.load(new Protection(), "Protection", "1.0", new File("run", "Protection"));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.stripLeading());
            } catch (Exception ignored) { }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started; type help for the lines it reads.");
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.strip().equals("stop")) {
                    host.close();
                    return;
                }
                try {
                    run(host, line);
                    show(host);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
            host.server.tick();
            show(host);
            Thread.sleep(50);
        }
    }

    private static void run(Host host, String line) {
        String[] words = line.strip().split(" ", 3);
        if (line.isBlank()) return;
        if (words[0].equals("help")) {
            System.out.println(HELP);
        } else if (words[0].equals("join") && words.length > 1) {
            host.server.join(words[1]);
        } else if (words[0].equals("quit") && words.length > 1 && Bukkit.getPlayerExact(words[1]) != null) {
            host.server.quit(Bukkit.getPlayerExact(words[1]));
        } else if (words[0].matches("op|deop") && words.length > 1 && Bukkit.getPlayerExact(words[1]) != null) {
            Bukkit.getPlayerExact(words[1]).setOp(words[0].equals("op"));
            System.out.println(words[1] + (words[0].equals("op") ? " is an operator now." : " is no operator now."));
        } else if (words[0].equals("protect") && words.length > 1) {
            if (words[1].equals("on")) host.server.enable(protection);
            else host.server.disable(protection);
        } else if (Bukkit.getPlayerExact(words[0]) instanceof StubPlayer player && words.length > 1) {
            act(host, player, line.substring(words[0].length() + 1));
        } else if (!host.server.dispatchCommand(host.server.getConsoleSender(), line)) {
            System.out.println("Unknown command; type help.");
        }
    }

    private static void act(Host host, StubPlayer player, String action) {
        String[] words = action.split(" ");
        switch (words[0]) {
            case "place" -> {
                Location eye = player.getEyeLocation();
                BlockFace facing = facing(eye.getDirection().getX(), eye.getDirection().getZ());
                Location wall = player.getLocation().clone().add(-facing.getModX() * 3, 1, -facing.getModZ() * 3);
                Location at = player.placePainting(wall, facing, Objects.requireNonNull(Registry.ART.get(NamespacedKey.fromString(
                        words.length > 1 ? words[1] : "kebab")), "unknown motif")).getEntity().getLocation();
                player.lookAt(at.getX(), at.getY(), at.getZ());
            }
            case "frame" -> {
                Location eye = player.getEyeLocation();
                BlockFace facing = facing(eye.getDirection().getX(), eye.getDirection().getZ());
                Location at = player.getWorld().spawnItemFrame(player.getLocation().clone()
                        .add(-facing.getModX() * 3, 1, -facing.getModZ() * 3), facing).getLocation();
                player.lookAt(at.getX(), at.getY(), at.getZ());
            }
            case "hold" -> player.getInventory().setItemInMainHand(item(words));
            case "left", "explode" -> {
                Entity seen = inView(player);
                if (seen == null && words[0].equals("left")) {
                    player.leftClickAir();
                    return;
                }
                if (!(seen instanceof Hanging hanging)) {
                    if (seen != null) player.leftClick(seen);
                    return;
                }
                boolean held = hanging instanceof ItemFrame frame && !frame.getItem().getType().isAir();
                if (words[0].equals("left")) player.leftClick(hanging);
                else player.getWorld().explode(hanging);
                System.out.println("[world] " + (!hanging.isValid() ? "it breaks"
                        : held && ((ItemFrame) hanging).getItem().getType().isAir() ? "its item drops out" : "it stays"));
            }
            case "air" -> player.rightClickAir();
            case "click" -> {
                if (inView(player) instanceof Entity seen) player.rightClick(seen);
            }
            case "look" -> {
                Location eye = player.getEyeLocation();
                Location to = player.getLocation();
                to.setDirection(new Vector(Double.parseDouble(words[1]) - eye.getX(), Double.parseDouble(words[2]) - eye.getY(), Double.parseDouble(words[3]) - eye.getZ()));
                player.move(to);
            }
            case "complete" -> System.out.println("[" + player.getName() + "] [complete] " + String.join(" ",
                    Objects.requireNonNullElse(host.server.getCommandMap().tabComplete(player, action.substring(9)), List.of())));
            case "copy" -> System.out.println("[" + player.getName() + "] [copy] " + (copy(player, words[1]) ? "a copy came out" : "no copy came out"));
            case "map" -> {
                MapView map = mapOf(player.getInventory().getItemInMainHand());
                if (map == null && inView(player) instanceof ItemFrame frame) map = mapOf(frame.getItem());
                if (map == null) {
                    System.out.println("No map in hand or in view.");
                    return;
                }
                Map<Integer, Integer> colours = new TreeMap<>();
                for (byte b : host.server.render(map, player)) colours.merge(b & 0xFF, 1, Integer::sum);
                List<String> counts = new ArrayList<>();
                colours.forEach((colour, pixels) -> counts.add(colour + "×" + pixels));
                System.out.println("[" + player.getName() + "] map " + map.getId() + ": " + String.join(" ", counts));
            }
            case "unload" -> {
                Location at = inView(player) instanceof Entity seen ? seen.getLocation() : player.getLocation();
                int[] chunk = {at.getBlockX() >> 4, at.getBlockZ() >> 4};
                player.getWorld().unloadChunk(chunk[0], chunk[1]);
                UNLOADED.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(chunk);
            }
            case "load" -> {
                for (int[] chunk : UNLOADED.getOrDefault(player.getUniqueId(), List.of())) player.getWorld().loadChunk(chunk[0], chunk[1]);
                UNLOADED.remove(player.getUniqueId());
            }
            case "sneak" -> player.setSneaking(!player.isSneaking());
            case "walk" -> {
                Location at = player.getLocation();
                Location to = new Location(at.getWorld(), Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                to.setDirection(at.getDirection());
                player.move(to);
            }
            case "button" -> CoreStandIn.core().gui().panels().click(player, words[1]);
            case "select" -> CoreStandIn.core().gui().panels().select(player, words[1], words[2]);
            case "toggle" -> CoreStandIn.core().gui().panels().toggle(player, words[1], words[2].equals("on"));
            case "number" -> CoreStandIn.core().gui().panels().number(player, words[1], Double.parseDouble(words[2]));
            case "tab" -> CoreStandIn.core().gui().panels().tab(player, words[1], words[2]);
            case "input" -> CoreStandIn.core().gui().panels().input(player, words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "choose" -> CoreStandIn.core().gui().panels().choose(player, words[1], words[2]);
            case "form" -> CoreStandIn.core().gui().panels().submit(player, words[1],
                    Map.of(words[2], String.join(" ", Arrays.copyOfRange(words, 3, words.length))));
            case "dialog" -> CoreStandIn.core().dialogs().click(player, action.substring(7));
            case "answer" -> CoreStandIn.core().dialogs().submit(player, action.substring(Math.min(7, action.length())));
            case "chest" -> player.click(Integer.parseInt(words[1]),
                    words.length > 2 ? ClickType.valueOf(words[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "screen" -> {
                boolean right = words[words.length - 1].equals("right");
                if (words[1].equals("at")) CoreStandIn.core().gui().screens().clickAt(player, Double.parseDouble(words[2]), Double.parseDouble(words[3]), right);
                else CoreStandIn.core().gui().screens().clickWidget(player, words[1], right);
            }
            case "chests" -> {
                CoreStandIn.core().gui().panels().unsupported(player, true);
                CoreStandIn.core().gui().screens().unsupported(player, true);
            }
            case "scroll" -> player.scroll(Integer.parseInt(words[1]));
            default -> player.chat(action);
        }
    }

    /** Prints each painting whose motif is new, and what each player newly sees: a panel's texts, a dialog's body, a chest's items, a screen's widgets. */
    private static void show(Host host) {
        Map<UUID, String> motifs = new HashMap<>();
        for (Painting painting : host.world.getEntitiesByClass(Painting.class)) {
            Location at = painting.getLocation();
            String motif = painting.getArt().getKey().toString();
            motifs.put(painting.getUniqueId(), motif);
            if (!motif.equals(MOTIFS.get(painting.getUniqueId())))
                System.out.println("[world] painting at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + ": " + motif);
        }
        MOTIFS.clear();
        MOTIFS.putAll(motifs);
        if (!(CoreApi.api().orElse(null) instanceof CoreStandIn core)) return;
        for (StubPlayer p : host.server.getOnlinePlayers()) {
            Panel panel = core.gui().panels().view(p);
            DialogService.Dialog dialog = core.dialogs().current(p);
            ScreenService.Session screen = core.gui().screens().session(p);
            Inventory top = p.getOpenInventory().getTopInventory();
            String shown = screen == null ? null : "[screen " + screen.spec.id + "] " + String.join(" | ", screen.layout().widgets()
                    .stream().filter(w -> w.text != null && !w.kind.equals("map")).map(w -> w.id + ": " + screen.text(w.id)).toList());
            String texts = panel == null ? null : "[panel] " + String.join(" | ", core.gui().panels().texts(p));
            List<Object> now = Arrays.asList(texts, dialog, shown, top);
            List<Object> before = SHOWN.put(p.getUniqueId(), now);
            if (before == null) before = Arrays.asList(null, null, null, top);
            if (texts != null && !texts.equals(before.get(0)))
                System.out.println("[" + p.getName() + "] " + texts);
            if (dialog != null && dialog != before.get(1) && !dialog.body().isEmpty())
                System.out.println("[" + p.getName() + "] [dialog text] " + dialog.body());
            if (shown != null && !shown.equals(before.get(2)))
                System.out.println("[" + p.getName() + "] " + shown);
            if (top != before.get(3) && !(top instanceof CraftingInventory)) {
                List<String> items = new ArrayList<>();
                for (int i = 0; i < top.getSize(); i++) {
                    ItemStack item = top.getItem(i);
                    if (item != null && item.getItemMeta().displayName() != null)
                        items.add(i + " " + Texts.plain(p, item.getItemMeta().displayName()));
                }
                System.out.println("[" + p.getName() + "] [chest] " + String.join(" | ", items));
            }
        }
    }

    /** The entity the player looks at, within 8 blocks, or null. */
    private static Entity inView(StubPlayer player) {
        RayTraceResult hit = player.getWorld().rayTrace(player.getEyeLocation(), player.getEyeLocation().getDirection(),
                8, FluidCollisionMode.NEVER, true, 0, e -> !e.equals(player));
        return hit == null ? null : hit.getHitEntity();
    }

    /** A new item of that material; a filled map with an id shows that map. */
    private static ItemStack item(String[] words) {
        ItemStack item = new ItemStack(Material.valueOf(words[1].toUpperCase(Locale.ROOT)));
        if (words.length > 2 && item.getItemMeta() instanceof MapMeta meta) {
            meta.setMapView(Objects.requireNonNull(Bukkit.getMap(Integer.parseInt(words[2])), "no map " + words[2]));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static MapView mapOf(ItemStack item) {
        return item != null && item.getItemMeta() instanceof MapMeta meta ? meta.getMapView() : null;
    }

    /** Copies the held map with an empty map at a cartography table, in a crafting grid or by a crafter; whether a copy came out. */
    private static boolean copy(StubPlayer player, String where) {
        ItemStack map = player.getInventory().getItemInMainHand();
        if (map.getType() != Material.FILLED_MAP) return false;
        ItemStack copy = map.clone();
        copy.setAmount(2);
        if (where.equals("crafter")) {
            Location at = player.getLocation();
            CrafterCraftEvent event = new CrafterCraftEvent(player.getWorld().getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()), copy);
            Bukkit.getPluginManager().callEvent(event);
            return !event.isCancelled();
        }
        StubInventory station;
        int result = where.equals("table") ? 2 : 0;
        if (result == 2) {
            station = new StubInventory(null, InventoryType.CARTOGRAPHY, 3, null);
            station.setItem(0, map);
            station.setItem(1, new ItemStack(Material.MAP));
            station.setItem(2, copy);
        } else {
            StubCraftingInventory grid = new StubCraftingInventory(null, InventoryType.WORKBENCH);
            grid.setMatrix(new ItemStack[] {map, new ItemStack(Material.MAP)});
            grid.setResult(copy);
            station = grid;
        }
        player.getInventory().setItemInMainHand(null);
        player.openInventory(station);
        if (station instanceof CraftingInventory grid) {
            Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, player.getOpenInventory(), false));
        }
        // The two maps go to the cursor, and to the inventory when the station closes; else the map is back in hand.
        boolean out = station.getItem(result) != null && !player.click(result, ClickType.LEFT).isCancelled();
        player.closeInventory();
        if (!out) player.getInventory().setItemInMainHand(map);
        return out;
    }

    /** A protection plugin, enabled by "protect on": it refuses every player's interaction with entities. */
    private static final class Protection extends JavaPlugin implements Listener {
        @Override
        public void onEnable() {
            getServer().getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void onInteract(PlayerInteractEntityEvent event) {
            event.setCancelled(true);
        }
    }

    /** The painting faces back towards the player. */
    private static BlockFace facing(double x, double z) {
        if (Math.abs(x) > Math.abs(z)) return x > 0 ? BlockFace.WEST : BlockFace.EAST;
        return z > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
    }
}

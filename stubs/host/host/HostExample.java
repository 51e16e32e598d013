/*
 * Host example (not part of the plugin): runs the stand-in server with Vystorm Core's stand-in and
 * the plugin, ticking 20 times a second, and reads console lines. A line runs as a console command,
 * "join <name>" and "quit <name>" let a player in and out, "<name> /command" runs a command as that
 * player, and a few gestures act on paintings. Everything players receive is printed.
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
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.BlockFace;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.standin.CoreStandIn;
import Vystorm.vystorm_core.standin.DialogService;
import Vystorm.vystorm_core.standin.ScreenService;
import Vystorm.vystorm_core.standin.Texts;
import standin.paper.StubPlayer;

public final class HostExample {
    private static final Map<UUID, List<Object>> SHOWN = new HashMap<>();
    private static final String HELP = """
            <console command>          e.g. vgallery reload
            join <name> | quit <name>  a player joins or leaves
            <name> /<command>          the player runs a command, e.g. Alex /vgallery
            <name> place <motif>       hangs a painting on the wall three blocks in front of the player
            <name> frame               hangs an empty item frame on the wall three blocks in front of the player
            <name> click | left | sneak | scroll <slot>   right-/left-clicks what is in view, toggles sneaking, scrolls
            <name> walk <x> <y> <z>    walks there, still looking the same way
            <name> button <id> | select <list> <key> | toggle <id> on|off | number <id> <n> | tab <tabs> <tab>
                                       uses a widget of the open panel (ids as the plugin names them)
            <name> form <id> <input> <text>   submits a panel form with that input's text
            <name> dialog <label> | answer <text>   presses a dialog button, or submits a prompt's text
            <name> chest <slot> [right|shift_left]  clicks a slot of the open chest
            <name> screen <widget>     clicks a widget of the open screen
            <name> chests              the player's client shows no panels or screens (their chest fallbacks open)
            What opens (panel, dialog, chest, screen) is printed.
            stop                       ends the server""";

    public static void main(String[] args) throws Exception {
        String core = System.getProperty("core", "0.66.0");
        Host host = new Host(new File("run"), "absent".equals(core) ? null : core);
        host.server.setOutput((who, text) -> System.out.println("[" + who + "] " + text));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) { }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started; type help for the lines it reads.");
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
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
        String[] words = line.split(" ", 3);
        if (line.isEmpty()) return;
        if (line.equals("help")) {
            System.out.println(HELP);
        } else if (words[0].equals("join") && words.length > 1) {
            host.server.join(words[1]);
        } else if (words[0].equals("quit") && words.length > 1 && Bukkit.getPlayerExact(words[1]) != null) {
            host.server.quit(Bukkit.getPlayerExact(words[1]));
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
                Location at = player.placePainting(wall, facing, Registry.ART.get(NamespacedKey.fromString(words.length > 1 ? words[1] : "kebab")))
                        .getEntity().getLocation();
                player.lookAt(at.getX(), at.getY(), at.getZ());
            }
            case "frame" -> {
                Location eye = player.getEyeLocation();
                BlockFace facing = facing(eye.getDirection().getX(), eye.getDirection().getZ());
                Location at = player.getWorld().spawnItemFrame(player.getLocation().clone()
                        .add(-facing.getModX() * 3, 1, -facing.getModZ() * 3), facing).getLocation();
                player.lookAt(at.getX(), at.getY(), at.getZ());
            }
            case "left" -> player.leftClickAir();
            case "click" -> {
                RayTraceResult hit = player.getWorld().rayTrace(player.getEyeLocation(), player.getEyeLocation().getDirection(),
                        8, FluidCollisionMode.NEVER, true, 0, e -> !e.equals(player));
                if (hit != null && hit.getHitEntity() != null) player.rightClick(hit.getHitEntity());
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
            case "form" -> CoreStandIn.core().gui().panels().submit(player, words[1],
                    Map.of(words[2], String.join(" ", Arrays.copyOfRange(words, 3, words.length))));
            case "dialog" -> CoreStandIn.core().dialogs().click(player, action.substring(7));
            case "answer" -> CoreStandIn.core().dialogs().submit(player, action.substring(7));
            case "chest" -> player.click(Integer.parseInt(words[1]),
                    words.length > 2 ? ClickType.valueOf(words[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "screen" -> CoreStandIn.core().gui().screens().clickWidget(player, words[1], false);
            case "chests" -> {
                CoreStandIn.core().gui().panels().unsupported(player, true);
                CoreStandIn.core().gui().screens().unsupported(player, true);
            }
            case "scroll" -> player.scroll(Integer.parseInt(words[1]));
            default -> player.chat(action);
        }
    }

    /** Prints what each player newly sees: a panel's texts, a dialog's body, a chest's items, a screen's widgets. */
    private static void show(Host host) {
        if (!(CoreApi.api().orElse(null) instanceof CoreStandIn core)) return;
        for (StubPlayer p : host.server.getOnlinePlayers()) {
            Panel panel = core.gui().panels().view(p);
            DialogService.Dialog dialog = core.dialogs().current(p);
            ScreenService.Session screen = core.gui().screens().session(p);
            Inventory top = p.getOpenInventory().getTopInventory();
            List<Object> now = Arrays.asList(panel, dialog, screen == null ? null : screen.layout(), top);
            List<Object> before = SHOWN.put(p.getUniqueId(), now);
            if (before == null) before = Arrays.asList(null, null, null, top);
            if (panel != null && panel != before.get(0))
                System.out.println("[" + p.getName() + "] [panel] " + String.join(" | ", core.gui().panels().texts(p)));
            if (dialog != null && dialog != before.get(1) && !dialog.body().isEmpty())
                System.out.println("[" + p.getName() + "] [dialog text] " + dialog.body());
            if (screen != null && now.get(2) != before.get(2))
                System.out.println("[" + p.getName() + "] [screen " + screen.spec.id + "] " + String.join(" | ", screen.layout().widgets()
                        .stream().filter(w -> w.text != null).map(w -> w.id + ": " + screen.text(w.id)).toList()));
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

    /** The painting faces back towards the player. */
    private static BlockFace facing(double x, double z) {
        if (Math.abs(x) > Math.abs(z)) return x > 0 ? BlockFace.WEST : BlockFace.EAST;
        return z > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
    }
}

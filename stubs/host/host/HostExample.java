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
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.BlockFace;
import org.bukkit.util.RayTraceResult;

import standin.paper.StubPlayer;

public final class HostExample {
    private static final String HELP = """
            <console command>          e.g. vgallery reload
            join <name> | quit <name>  a player joins or leaves
            <name> /<command>          the player runs a command, e.g. Alex /vgallery
            <name> place <motif>       hangs a painting on the wall three blocks in front of the player
            <name> click | sneak | scroll <slot>   right-clicks the painting in view, toggles sneaking, scrolls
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
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
            host.server.tick();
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
            case "click" -> {
                RayTraceResult hit = player.getWorld().rayTrace(player.getEyeLocation(), player.getEyeLocation().getDirection(),
                        8, FluidCollisionMode.NEVER, true, 0, e -> !e.equals(player));
                if (hit != null && hit.getHitEntity() != null) player.rightClick(hit.getHitEntity());
            }
            case "sneak" -> player.setSneaking(!player.isSneaking());
            case "scroll" -> player.scroll(Integer.parseInt(words[1]));
            default -> player.chat(action);
        }
    }

    /** The painting faces back towards the player. */
    private static BlockFace facing(double x, double z) {
        if (Math.abs(x) > Math.abs(z)) return x > 0 ? BlockFace.WEST : BlockFace.EAST;
        return z > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
    }
}

/* Stand-in for the Paper server: worlds, players, plugins, commands, scheduler and maps, driven by tests and the host. */
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StubServer implements Server {
    private final StubPluginManager plugins = new StubPluginManager(this);
    private final StubScheduler scheduler = new StubScheduler();
    private final SimpleCommandMap commands = new SimpleCommandMap(this);
    private final StubConsole console = new StubConsole(this);
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, StubPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> known = new HashMap<>();
    private final Map<Integer, StubMapView> maps = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private BiConsumer<String, String> output = (who, text) -> { };
    private long tick;
    private File idCounts;
    private int nextMap;

    private record Unknown(UUID getUniqueId) implements OfflinePlayer {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    private StubServer() {
    }

    /** A new server, installed in Bukkit; a server still running from before is stopped first. */
    public static StubServer start() {
        if (Bukkit.getServer() instanceof StubServer old) {
            old.stop();
        }
        StubServer server = new StubServer();
        Bukkit.setServer(server);
        return server;
    }

    /** Disables every plugin, last loaded first, and clears Bukkit's server. */
    public void stop() {
        Plugin[] loaded = plugins.getPlugins();
        for (int i = loaded.length - 1; i >= 0; i--) {
            if (loaded[i].isEnabled()) {
                plugins.disablePlugin(loaded[i]);
            }
        }
        Bukkit.setServer(null);
    }

    /** Keeps the highest map id in that folder, so that the maps made before outlast a restart, as a server's do. */
    public void keepMaps(File dataRoot) {
        idCounts = new File(dataRoot, "idcounts.txt");
        try {
            nextMap = idCounts.isFile() ? Integer.parseInt(Files.readString(idCounts.toPath()).trim()) + 1 : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public StubWorld createWorld(String name) {
        StubWorld world = new StubWorld(name);
        worlds.add(world);
        return world;
    }

    /** Logs a player in at 0.5, 64, 0.5 of the first world (or where they left) and fires PlayerJoinEvent. */
    public StubPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (online.containsKey(id)) {
            throw new IllegalStateException(name + " is already online");
        }
        if (worlds.isEmpty()) {
            createWorld("world");
        }
        StubPlayer player = known.computeIfAbsent(id, k -> new StubPlayer(this, name, k, new Location(worlds.getFirst(), 0.5, 64, 0.5)));
        player.getWorld().add(player);
        player.online(true);
        online.put(id, player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        plugins.callEvent(event);
        broadcast(event.joinMessage());
        return player;
    }

    /** Fires PlayerQuitEvent and takes the player offline. */
    public void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"), PlayerQuitEvent.QuitReason.DISCONNECTED);
        plugins.callEvent(event);
        player.closeInventory();
        online.remove(player.getUniqueId());
        ((StubPlayer) player).online(false);
        ((StubPlayer) player).getWorld().remove(player);
        broadcast(event.quitMessage());
    }

    void broadcast(Object message) {
        if (message == null) {
            return;
        }
        for (CommandSender to : new ArrayList<CommandSender>(online.values())) {
            send(to, message);
        }
        send(console, message);
    }

    private static void send(CommandSender to, Object message) {
        if (message instanceof Component c) {
            to.sendMessage(c);
        } else {
            to.sendMessage(String.valueOf(message));
        }
    }

    public void tick() {
        tick++;
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    public long currentTick() {
        return tick;
    }

    /** Loads the plugin described by "plugin.yml" of the loader: its main class is created and onLoad is called. */
    public JavaPlugin load(ClassLoader loader, File dataFolder) {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml in " + loader);
            }
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, spec) -> {
                if (spec instanceof Map<?, ?> m && m.get("default") != null) {
                    permissionDefaults.put(String.valueOf(perm), String.valueOf(m.get("default")).toLowerCase(Locale.ROOT));
                }
            });
        }
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).getConstructor().newInstance();
            return load(plugin, String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), dataFolder, loader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + yml.get("main"), e);
        }
    }

    /** Loads a plugin given as an instance; its class loader is its class's. */
    public JavaPlugin load(JavaPlugin plugin, String name, String version, File dataFolder) {
        return load(plugin, name, version, dataFolder, plugin.getClass().getClassLoader());
    }

    private JavaPlugin load(JavaPlugin plugin, String name, String version, File dataFolder, ClassLoader loader) {
        plugin.init(this, name, version, dataFolder, loader);
        plugins.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    public void enable(Plugin plugin) {
        plugins.enablePlugin(plugin);
    }

    public void disable(Plugin plugin) {
        plugins.disablePlugin(plugin);
    }

    /** The plugin.yml default of a permission: a permission nobody declared is for ops only, as in Bukkit. */
    boolean permissionDefault(String permission) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        // Only these spellings count here; Bukkit also reads "!op", "notoperator", "!admin" and
        // others as not op, and each of them is false here.
        return value.equals("true") || value.equals("not op") || value.equals("notop");
    }

    /** Every message, action bar, sound, particle and opened inventory title any player or the console receives is also passed here. */
    public void setOutput(BiConsumer<String, String> output) {
        this.output = output;
    }

    void out(String receiver, String text) {
        output.accept(receiver, text);
    }

    static String plain(Component message, Locale locale) {
        return PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(message, locale));
    }

    /** Runs the map's renderers for the player on a fresh canvas and returns its 128 x 128 colour bytes. */
    public byte[] render(MapView map, Player player) {
        StubCanvas canvas = new StubCanvas();
        for (MapRenderer renderer : map.getRenderers()) {
            renderer.render(map, canvas, player);
        }
        return canvas.bytes();
    }

    @Override
    public StubPluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public StubScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public SimpleCommandMap getCommandMap() {
        return commands;
    }

    @Override
    public StubConsole getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Bukkit sends an unknown-command message to the sender when the command map does not
        // handle the line; this stub only returns false.
        return commands.dispatch(sender, commandLine);
    }

    @Override
    public Collection<StubPlayer> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public StubPlayer getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public StubPlayer getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StubPlayer player = known.get(id);
        return player != null ? player : new Unknown(id);
    }

    @Override
    public Entity getEntity(UUID id) {
        for (World world : worlds) {
            Entity entity = ((StubWorld) world).entity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(UUID id) {
        return worlds.stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
    }

    /** A new map, after the highest id so far; fires MapInitializeEvent as the server does. */
    @Override
    public MapView createMap(World world) {
        if (idCounts != null) {
            try {
                Files.createDirectories(idCounts.getParentFile().toPath());
                Files.writeString(idCounts.toPath(), String.valueOf(nextMap));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return initialize(nextMap++);
    }

    /** A map made before is loaded when it is first used in this run, as the server does. */
    @Override
    public MapView getMap(int id) {
        return maps.containsKey(id) || id < 0 || id >= nextMap ? maps.get(id) : initialize(id);
    }

    private MapView initialize(int id) {
        StubMapView map = new StubMapView(id);
        maps.put(id, map);
        plugins.callEvent(new MapInitializeEvent(map));
        return map;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new StubInventory(holder, InventoryType.CHEST, size, title);
    }
}

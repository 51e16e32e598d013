/* Stand-in for Vystorm Core's Lang implementation: MiniMessage texts from the plugin's lang/en.yml. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.lang.Lang;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

public final class PluginLang implements Lang {
    static final String REF = "lang-ref:";
    private static final String FILE = "lang/en.yml";
    private final Plugin plugin;
    private final Map<String, String> texts = new HashMap<>();

    PluginLang(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    @Override
    public void reload() {
        Path file = plugin.getDataFolder().toPath().resolve(FILE);
        try {
            if (Files.notExists(file)) {
                try (InputStream bundled = plugin.getResource(FILE)) {
                    if (bundled == null) return;
                    Files.createDirectories(file.getParent());
                    Files.copy(bundled, file);
                }
            }
            // No implicit resolvers: every scalar stays text, so keys like "off" are not booleans.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(new DumperOptions()),
                new DumperOptions(), new Resolver() {
                    @Override
                    protected void addImplicitResolvers() {}
                });
            try (Reader reader = Files.newBufferedReader(file)) {
                texts.clear();
                flatten("", yaml.load(reader));
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Cannot read " + file + ": " + e.getMessage());
        }
    }

    private void flatten(String prefix, Object node) {
        if (node instanceof Map<?, ?> map) map.forEach((k, v) -> flatten(prefix + k + (v instanceof Map ? "." : ""), v));
        else if (node instanceof List<?> lines) texts.put(prefix, String.join("\n", lines.stream().map(String::valueOf).toList()));
        else if (node != null) texts.put(prefix, node.toString());
    }

    /** Whether the key has a text. */
    public boolean has(String key) {
        return texts.containsKey(key);
    }

    @Override
    public Component component(CommandSender viewer, String key, Object... placeholders) {
        String text = texts.get(key);
        if (text == null) return Component.text(key);
        TagResolver.Builder tags = TagResolver.builder();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String name = String.valueOf(placeholders[i]).toLowerCase(Locale.ROOT);
            Object value = placeholders[i + 1];
            tags.resolver(value instanceof ComponentLike c ? Placeholder.component(name, c)
                : Placeholder.unparsed(name, String.valueOf(value)));
        }
        return MiniMessage.miniMessage().deserialize(text, tags.build());
    }

    @Override
    public String plain(CommandSender to, String key, Object... placeholders) {
        return PlainTextComponentSerializer.plainText().serialize(component(to, key, placeholders));
    }

    @Override
    public void send(CommandSender to, String key, Object... placeholders) {
        to.sendMessage(component(to, key, placeholders));
    }

    @Override
    public void actionBar(Player player, String key, Object... placeholders) {
        player.sendActionBar(component(player, key, placeholders));
    }

    @Override
    public String ref(String key) {
        return REF + plugin.getName() + ":" + key;
    }
}

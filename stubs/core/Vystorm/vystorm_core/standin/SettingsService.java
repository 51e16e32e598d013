/* Stand-in for Vystorm Core's config editor: registered files and declared switches. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class SettingsService implements ConfigEditorInterface {
    private record Registration(String file, Runnable onChanged) {}

    private final Map<Plugin, Registration> files = new HashMap<>();
    private final Map<Plugin, Set<String>> features = new HashMap<>();
    private final Map<String, List<String>> labels = new HashMap<>();

    public SettingsService config() {
        return this;
    }

    @Override
    public void register(Plugin owner, String fileName, Runnable onChanged) {
        files.put(owner, new Registration(fileName, onChanged));
    }

    @Override
    public void unregister(Plugin owner) {
        files.remove(owner);
    }

    @Override
    public void feature(Plugin owner, String configPath, String labelRef, String descriptionRef) {
        features.computeIfAbsent(owner, k -> new LinkedHashSet<>()).add(configPath);
        labels.put(owner.getName() + ":" + configPath, List.of(labelRef, descriptionRef));
    }

    /** Test-facing: a declared switch's label and description as the viewer reads them. */
    public List<String> texts(Plugin owner, String path, Player viewer) {
        return labels.getOrDefault(owner.getName() + ":" + path, List.of()).stream().map(ref -> Texts.plain(viewer, ref)).toList();
    }

    /** Test-facing: the declared switch paths. */
    public List<String> features(Plugin owner) {
        return List.copyOf(features.getOrDefault(owner, Set.of()));
    }

    /** Test-facing: sets a switch as the editor would: writes the file and runs the plugin's callback. */
    public void set(Plugin owner, String path, boolean value) {
        Registration registration = files.get(owner);
        File file = new File(owner.getDataFolder(), registration == null ? "config.yml" : registration.file());
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            if (file.exists()) yaml.load(file);
            yaml.set(path, value);
            Files.writeString(file.toPath(), yaml.saveToString());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        if (registration != null) registration.onChanged().run();
    }
}

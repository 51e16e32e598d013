/* Stand-in for Vystorm Core's data files: YAML reads and atomic writes. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.configuration.file.YamlConfiguration;

public final class FileService implements AtomicFilesInterface {
    public FileService files() {
        return this;
    }

    @Override
    public YamlConfiguration readYaml(Path file, Logger logger) {
        YamlConfiguration yaml = new YamlConfiguration();
        if (Files.notExists(file)) return yaml;
        try {
            yaml.load(file.toFile());
            return yaml;
        } catch (Exception e) {
            logger.warning("Cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public synchronized void write(Path file, byte[] data) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            Files.write(temp, data);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    @Override
    public void write(Path file, YamlConfiguration yaml) throws IOException {
        write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }
}

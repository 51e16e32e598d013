/* Stand-in for Vystorm Core's AtomicFilesInterface (Vystorm.vystorm_core._coreMethods.dataStorage). */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;
import org.bukkit.configuration.file.YamlConfiguration;

public interface AtomicFilesInterface {
    /** Empty for a missing file, null (reason logged) for an unreadable or broken one. */
    YamlConfiguration readYaml(Path file, Logger logger);

    void write(Path file, byte[] data) throws IOException;

    void write(Path file, YamlConfiguration yaml) throws IOException;
}

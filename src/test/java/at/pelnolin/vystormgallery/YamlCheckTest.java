/*
 * Checks the two YamlCheck helpers. problem gives null for valid YAML, a missing file or a
 * directory, and a "line L, column C: message" string for broken YAML. describe reduces a parser
 * message with several marks to its last mark and the statement above it.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlCheckTest {
    @TempDir
    Path dir;

    /**
     * Each call writes the text to a new uniquely named file, so one test can check several
     * documents side by side.
     */
    File file(String yaml) throws IOException {
        return Files.writeString(Files.createTempFile(dir, "c", ".yml"), yaml).toFile();
    }

    @Test
    void brokenFileIsReportedWithItsLineGoodOrMissingOneIsNot() throws IOException {
        String problem = YamlCheck.problem(file("a: 1\nb: c: 2\n"));
        assertNotNull(problem);
        assertTrue(problem.startsWith("line 2, column 5: "), problem);
        assertTrue(problem.contains("mapping values are not allowed here"), problem);
        assertNull(YamlCheck.problem(file("a: 1\nb:\n  c: [1, 2]\n")));
        assertNull(YamlCheck.problem(dir.resolve("missing.yml").toFile()));
        assertNull(YamlCheck.problem(dir.toFile()));
    }

    @Test
    void describeKeepsTheLastMarkAndItsStatement() {
        assertEquals("line 4, column 2: expected <block end>, but found '<block mapping start>'",
                YamlCheck.describe("while parsing a block mapping\n in 'string', line 1, column 1:\n    a: 1\n    ^\n"
                        + "expected <block end>, but found '<block mapping start>'\n in 'string', line 4, column 2:\n"
                        + "     d: 3\n     ^\n"));
        // A message with no mark comes back unchanged. A blank one becomes "invalid YAML".
        assertEquals("bad thing", YamlCheck.describe("bad thing"));
        assertEquals("invalid YAML", YamlCheck.describe(" "));
    }
}

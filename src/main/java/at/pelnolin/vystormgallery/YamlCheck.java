/*
 * Loads a YAML file to see whether it is broken, condenses a parser error message into one "line,
 * column: statement" line, and copies a broken file aside before it is overwritten. problem is the
 * entry point and passes the parser message to describe; backup works on its own.
 */
package at.pelnolin.vystormgallery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Checks a YAML file for errors and describes them in one short line.
 */
final class YamlCheck {

    /**
     * A position mark in a YAML error message.
     */
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {
    }

    /**
     * @return {@code null} when the file parses or is missing, otherwise what is wrong with it
     */
    static String problem(File file) {
        // A missing path or a directory counts as no problem.
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException e) {
            return describe(e.getMessage());
        } catch (IOException | RuntimeException e) {
            // Read failures and runtime errors during loading are reported with their own message
            // and no position.
            return "unreadable: " + e.getMessage();
        }
    }

    static String describe(String message) {
        if (message == null || message.isBlank()) return "invalid YAML";
        Matcher mark = MARK.matcher(message);
        String where = null;
        int cutoff = -1;
        while (mark.find()) {
            // The last mark in the message wins.
            where = "line " + mark.group(1) + ", column " + mark.group(2);
            cutoff = mark.start();
        }
        // The statement is the last unindented line before the mark that is neither
        // a caret nor an "in '...'" context line.
        String statement = null;
        // Only text before the last mark is searched, so the quoted file lines after it never
        // become the statement.
        String[] lines = (cutoff < 0 ? message : message.substring(0, cutoff)).split("\\R");
        for (String line : lines) {
            if (line.strip().isEmpty()) continue;
            if (line.startsWith(" ") || line.strip().equals("^") || line.strip().startsWith("in '")) continue;
            statement = line.strip();
        }
        // When no line qualifies, the first line is used if it is not blank, else the generic
        // text.
        if (statement == null) statement = lines.length > 0 && !lines[0].isBlank() ? lines[0].strip() : "invalid YAML";
        return where == null ? statement : where + ": " + statement;
    }

    /**
     * Copies the broken file next to it under a timestamped name before it is rewritten.
     */
    static File backup(File file, Logger logger) throws IOException {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // The stamp has one-second resolution, so two backups in the same second share a name and
        // the later copy replaces the earlier one.
        File copy = new File(file.getParentFile(), file.getName() + ".broken-" + stamp);
        Files.copy(file.toPath(), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        // A null logger only skips the warning; the copy is made either way.
        if (logger != null) logger.warning(file.getName() + " had a YAML error; the old file was copied to "
                + copy.getName() + " before it was written again.");
        return copy;
    }
}

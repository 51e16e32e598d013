/* Stand-in for the Paper API (org.bukkit.command.SimpleCommandMap): labels and aliases, each also
 * as "fallbackprefix:label"; a leading '/' is ignored. */
package org.bukkit.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    public SimpleCommandMap(Server server) {
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName(), prefix, command, false);
        for (String alias : command.getAliases()) register(alias, prefix, command, true);
        return registered;
    }

    private boolean register(String label, String prefix, Command command, boolean alias) {
        label = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.putIfAbsent(prefix + ":" + label, command);
        if (alias && knownCommands.containsKey(label)) return false;
        Command old = knownCommands.get(label);
        if (old != null && old.getName().equalsIgnoreCase(label)) return false;
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = strip(commandLine).split(" ");
        Command target = getCommand(parts[0]);
        if (target == null) return false;
        // Exceptions from execute pass through unwrapped here, unlike Bukkit, which wraps them in
        // a CommandException.
        target.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        String[] parts = strip(cmdLine).split(" ", -1);
        // Labels are offered with no permission check and no '/' prefix for players, unlike
        // Bukkit, which does both.
        if (parts.length == 1) {
            String start = parts[0].toLowerCase(Locale.ROOT);
            return knownCommands.keySet().stream().filter(label -> label.startsWith(start)).sorted().toList();
        }
        Command target = getCommand(parts[0]);
        return target == null ? null : target.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private static String strip(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}

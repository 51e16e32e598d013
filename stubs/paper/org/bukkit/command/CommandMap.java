/* Stand-in for the Paper API (org.bukkit.command.CommandMap). */
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String cmdLine);

    Command getCommand(String name);

    /** Every label (plain and "prefix:name") with its command; live, as in Paper. */
    Map<String, Command> getKnownCommands();
}

/* Stand-in for Vystorm Core's command service: runs a CommandSpec tree as a Bukkit command. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CommandService {
    private int refreshes;

    public void register(Plugin owner, Lang lang, CommandSpec spec) {
        Command command = new Command(spec.name()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                run(lang, spec, sender, label, args);
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                return complete(spec, sender, alias, args.length == 0 ? new String[] {""} : args);
            }
        };
        command.setAliases(spec.aliases());
        owner.getServer().getCommandMap().register(owner.getName().toLowerCase(Locale.ROOT), command);
    }

    /** Nothing is cached (visibleWhen is read live), so this only counts the calls. */
    public void refresh() {
        refreshes++;
    }

    public int refreshes() {
        return refreshes;
    }

    /** Where the words lead: the deepest branch reached through visible literals, the next word's index. */
    private record Walk(CommandSpec node, int next, boolean playerOnly, boolean denied) {}

    private static Walk walk(CommandSpec root, CommandSender sender, String[] args, int limit) {
        CommandSpec node = root;
        boolean playerOnly = root.playerOnly();
        if (!permitted(sender, root)) return new Walk(root, 0, playerOnly, true);
        int i = 0;
        for (; i < limit; i++) {
            CommandSpec sub = node.subs().get(args[i].toLowerCase(Locale.ROOT));
            if (sub == null || !visible(sub)) break;
            if (!permitted(sender, sub)) return new Walk(sub, i, playerOnly, true);
            node = sub;
            playerOnly |= sub.playerOnly();
        }
        return new Walk(node, i, playerOnly, false);
    }

    private static void run(Lang lang, CommandSpec root, CommandSender sender, String label, String[] args) {
        Walk walk = walk(root, sender, args, args.length);
        if (walk.denied()) {
            if (lang instanceof PluginLang l && l.has("denied")) lang.send(sender, "denied");
            else sender.sendMessage("You do not have permission to do that.");
            return;
        }
        if (walk.playerOnly() && !(sender instanceof Player)) {
            sender.sendMessage("Only players can do that.");
            return;
        }
        CommandSpec node = walk.node();
        String[] rest = Arrays.copyOfRange(args, walk.next(), args.length);
        Arg arg = node.arg();
        String value = arg == null || rest.length == 0 ? null : arg.rest() ? String.join(" ", rest) : rest[0];
        if (node.executes() == null || arg != null && value == null && !arg.isOptional()) {
            List<String> options = literals(node, sender);
            if (arg != null) options.add("<" + arg.name() + ">");
            sender.sendMessage("Usage: /" + label + " " + String.join(" | ", options));
            return;
        }
        node.executes().accept(new Ctx(sender, label, args,
            arg == null ? Map.of() : Collections.singletonMap(arg.name(), value)));
    }

    private static List<String> complete(CommandSpec root, CommandSender sender, String alias, String[] args) {
        Walk walk = walk(root, sender, args, args.length - 1);
        if (walk.denied() || walk.playerOnly() && !(sender instanceof Player)) return List.of();
        int words = args.length - walk.next();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = words == 1 ? literals(walk.node(), sender) : new ArrayList<>();
        Arg arg = walk.node().arg();
        if (arg != null && arg.suggester() != null && (words == 1 || arg.rest()))
            out.addAll(arg.suggester().apply(new Ctx(sender, alias, args, Map.of()), args[args.length - 1]));
        return out.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).distinct().toList();
    }

    private static List<String> literals(CommandSpec node, CommandSender sender) {
        List<String> out = new ArrayList<>();
        node.subs().forEach((name, sub) -> {
            if (visible(sub) && permitted(sender, sub)) out.add(name);
        });
        return out;
    }

    private static boolean visible(CommandSpec spec) {
        return spec.visibleWhen() == null || spec.visibleWhen().getAsBoolean();
    }

    private static boolean permitted(CommandSender sender, CommandSpec spec) {
        return spec.permission() == null || sender.hasPermission(spec.permission());
    }

    private record Ctx(CommandSender sender, String label, String[] rawArgs, Map<String, String> values)
            implements CommandSpec.Context {
        @Override
        public Player player() {
            return sender instanceof Player p ? p : null;
        }

        @Override
        public String get(String argName) {
            return values.get(argName);
        }

        @Override
        public boolean isPlayer() {
            return sender instanceof Player;
        }

        @Override
        public String valueName(String keyword) {
            return keyword;
        }

        @Override
        public String keyword(String input, String keyword) {
            return keyword.equalsIgnoreCase(input) ? keyword : null;
        }
    }
}

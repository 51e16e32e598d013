/* Stand-in for Vystorm Core's CommandSpec (Vystorm.vystorm_core.commands): a command tree as data. */
package Vystorm.vystorm_core.commands;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public record CommandSpec(String name, String permission, List<String> aliases, boolean playerOnly,
        BooleanSupplier visibleWhen, Arg arg, Consumer<Context> executes, Map<String, CommandSpec> subs) {

    public static Builder command(String name) {
        return new Builder(name);
    }

    /** What a handler or a suggestion sees of the running command. */
    public interface Context {
        Player player();

        CommandSender sender();

        String label();

        String get(String argName);

        /** Every word after the root label, branch literal first, the partial last word included. */
        String[] rawArgs();

        boolean isPlayer();

        String valueName(String keyword);

        String keyword(String input, String keyword);
    }

    public static final class Builder {
        private final String name;
        private final Map<String, CommandSpec> subs = new LinkedHashMap<>();
        private String permission;
        private List<String> aliases = List.of();
        private boolean playerOnly;
        private BooleanSupplier visibleWhen;
        private Arg arg;
        private Consumer<Context> executes;

        Builder(String name) {
            this.name = name;
        }

        public Builder permission(String node) {
            permission = node;
            return this;
        }

        public Builder aliases(String... names) {
            aliases = List.of(names);
            return this;
        }

        public Builder sub(String literal, Function<Builder, Builder> body) {
            subs.put(literal, body.apply(new Builder(literal)).build());
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        public Builder visibleWhen(BooleanSupplier visible) {
            visibleWhen = visible;
            return this;
        }

        public Builder arg(Arg argument) {
            arg = argument;
            return this;
        }

        public Builder executes(Consumer<Context> handler) {
            executes = handler;
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(name, permission, aliases, playerOnly, visibleWhen, arg, executes, subs);
        }
    }
}

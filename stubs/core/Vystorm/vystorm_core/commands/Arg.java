/* Stand-in for Vystorm Core's Arg (Vystorm.vystorm_core.commands): a word or greedy (rest of line) argument. */
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.function.BiFunction;

public record Arg(String name, boolean rest, boolean isOptional,
        BiFunction<CommandSpec.Context, String, List<String>> suggester) {

    public static Arg word(String name) {
        return new Arg(name, false, false, null);
    }

    public static Arg greedy(String name) {
        return new Arg(name, true, false, null);
    }

    public Arg optional() {
        return new Arg(name, rest, true, suggester);
    }

    public Arg suggests(BiFunction<CommandSpec.Context, String, List<String>> suggestions) {
        return new Arg(name, rest, isOptional, suggestions);
    }
}

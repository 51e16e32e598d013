/* Stand-in for Vystorm Core's DialogBody (Vystorm.vystorm_core.compat.dialog): a plain message block. */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public record DialogBody(Component text, int width) {
    public static DialogBody plainMessage(Component text) {
        return new DialogBody(text, 200);
    }

    public static DialogBody plainMessage(Component text, int width) {
        return new DialogBody(text, width);
    }
}

/* Stand-in for the Paper API (io.papermc.paper.datacomponent.DataComponentTypes): only the component this project names. */
package io.papermc.paper.datacomponent;

import org.bukkit.Art;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Art> PAINTING_VARIANT = new DataComponentType.Valued<>() {
        @Override
        public String toString() {
            return "minecraft:painting/variant";
        }
    };

    private DataComponentTypes() {
    }
}

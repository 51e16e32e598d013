/* Stand-in for the Paper API's item meta (org.bukkit.inventory.meta): display name, lore, flags,
 * glint and data; Map (FILLED_MAP) and Leather (LEATHER_HORSE_ARMOR) add their own fields. */
package standin.paper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class StubItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private StubDataContainer data = new StubDataContainer();

    /**
     * Only LEATHER_HORSE_ARMOR gets leather meta here, while Paper gives colourable meta to every
     * dyeable leather item, such as the leather helmet. Only FILLED_MAP gets map meta.
     */
    public static StubItemMeta forType(Material type) {
        return switch (type) {
            case FILLED_MAP -> new Map();
            case LEATHER_HORSE_ARMOR -> new Leather();
            default -> new StubItemMeta();
        };
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glint;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public StubDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StubItemMeta clone() {
        try {
            StubItemMeta copy = (StubItemMeta) super.clone();
            copy.lore = lore();
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    Object[] fields() {
        return new Object[] {displayName, lore, flags, glint, data};
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Arrays.deepEquals(fields(), ((StubItemMeta) o).fields());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.deepHashCode(fields());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + java.util.Arrays.deepToString(fields());
    }

    public static class Map extends StubItemMeta implements MapMeta {
        private MapView view;

        @Override
        public boolean hasMapId() {
            return view != null;
        }

        @Override
        public int getMapId() {
            return view == null ? -1 : view.getId();
        }

        @Override
        public MapView getMapView() {
            return view;
        }

        @Override
        public void setMapView(MapView map) {
            view = map;
        }

        @Override
        public Map clone() {
            return (Map) super.clone();
        }

        @Override
        Object[] fields() {
            return new Object[] {super.fields(), getMapId()};
        }
    }

    public static class Leather extends StubItemMeta implements LeatherArmorMeta {
        private Color color;

        /**
         * Null is returned until a colour is set or after it is cleared, whereas Paper returns the
         * default leather colour in that case.
         */
        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public Leather clone() {
            return (Leather) super.clone();
        }

        @Override
        Object[] fields() {
            return new Object[] {super.fields(), color};
        }
    }
}

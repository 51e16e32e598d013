/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.PanelSpec): a registered panel, as plain fields. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class PanelSpec {
    public final String title, description;
    public final Predicate<Player> access;
    public final Function<PanelContext, Panel> render;
    public final MenuCategory category;
    public final Material icon;
    public final boolean dialogFallback;
    public final Consumer<Player> fallback;

    private PanelSpec(Builder b) {
        title = b.title;
        description = b.description;
        access = b.access;
        render = b.render;
        category = b.category;
        icon = b.icon;
        dialogFallback = b.dialogFallback;
        fallback = b.fallback;
    }

    public static Builder builder(String titleRef) { return new Builder(titleRef); }

    public static final class Builder {
        private final String title;
        private String description;
        private Predicate<Player> access = p -> true;
        private Function<PanelContext, Panel> render;
        private MenuCategory category;
        private Material icon;
        private boolean dialogFallback;
        private Consumer<Player> fallback;

        private Builder(String title) { this.title = title; }

        public Builder access(Predicate<Player> access) { this.access = access; return this; }

        public Builder render(Function<PanelContext, Panel> render) { this.render = render; return this; }

        /** Adds a core-menu entry, titled with the spec title, that opens this panel. */
        public Builder menu(MenuCategory category, Material icon, String descriptionRef) {
            this.category = category;
            this.icon = icon;
            this.description = descriptionRef;
            return this;
        }

        public Builder dialogFallback(boolean allowed) { this.dialogFallback = allowed; return this; }

        public Builder fallback(Consumer<Player> fallback) { this.fallback = fallback; return this; }

        public PanelSpec build() { return new PanelSpec(this); }
    }
}

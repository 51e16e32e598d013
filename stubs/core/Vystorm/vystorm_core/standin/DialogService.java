/* Stand-in for Vystorm Core's dialogs: one open dialog per player, answered through test-facing calls. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DialogService {
    /** A dialog as shown: plain title, body and button labels; actions line up with the buttons. */
    public record Dialog(String title, String body, List<String> buttons, List<Consumer<Player>> actions,
            Predicate<Player> allowed, Consumer<String> onSubmit, Runnable onCancel) {}

    private final Map<UUID, Dialog> open = new HashMap<>();

    public void open(Plugin owner, Player player, DialogRequest request) {
        List<String> labels = new ArrayList<>();
        List<Consumer<Player>> actions = new ArrayList<>();
        for (DialogButton button : request.buttons()) {
            labels.add(Texts.plain(player, button.label()));
            actions.add(p -> button.onClick().accept(p, Map.of()));
        }
        labels.add(request.closeLabel());
        actions.add(p -> request.onClose().run());
        String body = request.body().stream().map(DialogBody::text).map(text -> Texts.plain(player, text))
            .collect(Collectors.joining("\n"));
        show(player, new Dialog(Texts.plain(player, request.title()), body, labels, actions, request.stillValid(), null,
            request.onClose()));
    }

    public void confirm(Plugin owner, Player player, String titleRef, String message, Runnable onConfirm,
            Runnable onCancel, Predicate<Player> stillAllowed) {
        show(player, new Dialog(Texts.plain(player, titleRef), Texts.plain(player, message), List.of("Confirm", "Cancel"),
            List.of(p -> onConfirm.run(), p -> onCancel.run()), stillAllowed, null, onCancel));
    }

    public void prompt(Plugin owner, Player player, String title, String label, String initialValue,
            Consumer<String> onSubmit, Runnable onAbort, Predicate<Player> stillAllowed) {
        String initial = initialValue == null ? "" : initialValue;
        show(player, new Dialog(Texts.plain(player, title), Texts.plain(player, label), List.of("Submit", "Cancel"),
            List.of(p -> onSubmit.accept(initial), p -> onAbort.run()), stillAllowed, onSubmit, onAbort));
    }

    /** Test-facing: the player's open dialog, or null. */
    public Dialog current(Player player) {
        return open.get(player.getUniqueId());
    }

    /** Test-facing: presses the button with that label. */
    public void click(Player player, String buttonLabel) {
        Dialog dialog = current(player);
        int i = dialog == null ? -1 : dialog.buttons().indexOf(buttonLabel);
        if (i < 0) throw new IllegalArgumentException("No button '" + buttonLabel + "' in " + dialog);
        if (answer(player)) dialog.actions().get(i).accept(player);
    }

    /** Test-facing: submits the text of the open prompt. */
    public void submit(Player player, String text) {
        Dialog dialog = current(player);
        if (dialog == null || dialog.onSubmit() == null) throw new IllegalStateException("No prompt open");
        if (answer(player)) dialog.onSubmit().accept(text);
    }

    /** Test-facing: closes the open dialog as cancelled. */
    public void cancel(Player player) {
        Dialog dialog = current(player);
        if (dialog != null && answer(player)) dialog.onCancel().run();
    }

    private void show(Player player, Dialog dialog) {
        open.put(player.getUniqueId(), dialog);
        player.sendMessage(Component.text("[dialog] " + dialog.title() + ": " + String.join(" | ", dialog.buttons())));
    }

    /** Closes the dialog; true when the player may still act through it. */
    private boolean answer(Player player) {
        Dialog dialog = open.remove(player.getUniqueId());
        return dialog.allowed() == null || dialog.allowed().test(player);
    }
}

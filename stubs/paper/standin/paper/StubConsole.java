/* Stand-in for the Paper server console: holds every permission and records what it receives. */
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class StubConsole implements ConsoleCommandSender {
    private final StubServer server;
    private final List<String> messages = new ArrayList<>();

    StubConsole(StubServer server) {
        this.server = server;
    }

    /** The plain text of every message received, oldest first. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.out(getName(), message);
    }

    @Override
    public void sendMessage(Component message) {
        // The component is flattened to plain text with the US locale, which drops the colours and
        // formatting that Paper's console output keeps.
        sendMessage(StubServer.plain(message, Locale.US));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Server getServer() {
        return server;
    }

    /**
     * Gives true for every name, unlike Bukkit, where a permission whose default is false stays
     * false even for the console.
     */
    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("The console is always op");
    }
}

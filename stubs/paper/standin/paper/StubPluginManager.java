/* Stand-in for the Paper plugin manager (org.bukkit.plugin.PluginManager): @EventHandler methods
 * found by reflection, called by priority (registration order within one), ignoreCancelled honoured,
 * and an event goes to the handlers of every class it is an instance of. */
package standin.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StubPluginManager implements PluginManager {
    /** One registered handler method. */
    public record Registration(Listener listener, Plugin plugin, Class<?> eventClass, EventPriority priority,
                               boolean ignoreCancelled, EventExecutor executor) {
    }

    private static StubPluginManager current;
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    public StubPluginManager(Server server) {
        this.server = server;
        current = this;
    }

    /** Used by HandlerList.unregisterAll: drops the matching handlers of the running server. */
    public static void unregister(Predicate<Registration> which) {
        if (current != null) current.registrations.removeIf(which);
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Exceptions thrown by handlers (logged and kept, as Bukkit logs and goes on). */
    public List<Throwable> errors() {
        return errors;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            // Bukkit refuses a handler whose event class has no static getHandlerList and throws
            // IllegalPluginAccessException; this stub accepts any Event subclass.
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (l, e) -> {
                try {
                    method.invoke(l, e);
                } catch (InvocationTargetException | IllegalAccessException ex) {
                    throw new EventException(ex instanceof InvocationTargetException t ? t.getCause() : ex);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(listener, plugin, event, priority, ignoreCancelled, executor));
    }

    @Override
    public void callEvent(Event event) {
        List<Registration> due = new ArrayList<>();
        // Bukkit calls only the handlers on the list returned by the event's own getHandlers();
        // here every registration whose class the event is an instance of is called.
        for (Registration r : registrations) {
            if (r.eventClass().isInstance(event)) due.add(r);
        }
        due.sort(Comparator.comparing(Registration::priority));
        for (Registration r : due) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                errors.add(cause);
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin().getName(), cause);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        // Bukkit fires PluginEnableEvent when it enables a plugin; this stub fires none and does
        // nothing for a plugin that is not a JavaPlugin.
        if (plugin instanceof JavaPlugin java) java.setEnabled(true);
    }

    /** Calls onDisable, then drops the plugin's listeners, tasks and commands (those registered with
     *  the plugin's name as fallback prefix). */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            // Bukkit fires PluginDisableEvent on disable; this stub fires none.
            if (plugin instanceof JavaPlugin java) java.setEnabled(false);
        } finally {
            HandlerList.unregisterAll(plugin);
            server.getScheduler().cancelTasks(plugin);
            Map<String, Command> known = server.getCommandMap().getKnownCommands();
            String prefix = plugin.getName().toLowerCase() + ":";
            Set<Command> owned = new LinkedHashSet<>();
            known.forEach((label, command) -> {
                if (label.startsWith(prefix)) owned.add(command);
            });
            known.values().removeIf(owned::contains);
        }
    }

    @Override
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }
}

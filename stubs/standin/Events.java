// Part of the stand-in server (stubs/): the event bus, Bukkit's PluginManager: @EventHandler methods found by reflection, called by event type.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class Events implements PluginManager {
    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    Events(Server server) {
        this.server = server;
    }

    // Every @EventHandler method of the listener's class, public or not, static or not, that takes one Event.
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.isAnnotationPresent(EventHandler.class) && parameters.length == 1 && Event.class.isAssignableFrom(parameters[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method));
            }
        }
    }

    // Calls every handler whose parameter accepts the event; a handler's exception is printed and the others still run.
    @Override
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            Method method = handler.method;
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(Modifier.isStatic(method.getModifiers()) ? null : handler.listener, event);
            } catch (InvocationTargetException e) {
                server.report("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName()
                        + " (" + method.getDeclaringClass().getSimpleName() + "." + method.getName() + ")", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Handler {
        final Listener listener;
        final Plugin plugin;
        final Method method;

        Handler(Listener listener, Plugin plugin, Method method) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
        }
    }
}

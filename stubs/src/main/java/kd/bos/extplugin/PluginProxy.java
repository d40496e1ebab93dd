/*
 * Stand-in for the platform's extension registry, not the product: the implementations of a type
 * are those registered with java.util.ServiceLoader (a META-INF/services file), in order.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Object context, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(type);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        return plugins;
    }
}

// Stand-in for the host platform: the plug-ins of an extension point, registered as rows of the store entity
// "host_ext_plugin" (extpoint, classname, enable) and loaded by class name in id order; enable "false"/"0"
// leaves a row out.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPoint;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPoint) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPoint = extPoint;
    }

    /** The last argument (a plug-in filter) is not used by this host. */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, extPoint);
    }

    /** The registered plug-ins, new instances; the default plug-in is not among them. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load("host_ext_plugin", "extpoint,classname,enable",
                new QFilter[]{new QFilter("extpoint", "=", extPoint)}, "id");
        for (DynamicObject row : rows) {
            String enable = row.getString("enable");
            if ("false".equals(enable) || "0".equals(enable)) {
                continue;
            }
            try {
                Class<?> cls = Class.forName(row.getString("classname"));
                plugins.add(type.cast(cls.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + extPoint + ": cannot load " + row.getString("classname"), e);
            }
        }
        return plugins;
    }

    /** Calls every registered plug-in, or the default plug-in when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<T> plugins = getPlugins();
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}

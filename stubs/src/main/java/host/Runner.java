// Stand-in for the host platform: the host runner. It loads a class by name, joins it to the stand-in
// store and database as the host would, fires the steps asked for and prints what the host saw.
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Runner {
    /** Options: --form/--entity, --data, --sql, --user, --params, --pk, --controls, --values, --op, --ids, --rows, --args, --job (see TaskRunner). */
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> steps = new ArrayList<>();

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: run.sh KIND CLASS [--data seed.json] [--sql init.sql] [--user ID] [options] [steps...]");
            System.exit(2);
        }
        start(args);
    }

    private static void start(String[] args) throws Exception {
        Runner runner = new Runner();
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                runner.options.put(args[i].substring(2), args[++i]);
            } else {
                runner.steps.add(args[i]);
            }
        }
        runner.prepare();
        runner.run(args[0], args[1]);
    }

    /** Runs as main() does, in this process, and returns what it printed. */
    public static String exec(String... args) throws Exception {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            start(args);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        out.print(printed);
        return printed;
    }

    /** Seeds the store, runs the SQL file and sets the current user. */
    public void prepare() throws Exception {
        if (options.containsKey("sql")) {
            String sql = new String(Files.readAllBytes(Paths.get(options.get("sql"))), StandardCharsets.UTF_8);
            DB.execute(DBRoute.base, sql);
        }
        if (options.containsKey("data")) {
            Store.seed(new String(Files.readAllBytes(Paths.get(options.get("data"))), StandardCharsets.UTF_8));
        }
        if (options.containsKey("user")) {
            RequestContext.get().setCurrUserId(Long.parseLong(options.get("user")));
        }
    }

    public void run(String kind, String className) throws Exception {
        if ("form".equals(kind)) {
            new FormRunner(options, steps).run(className);
            return;
        }
        if ("ai".equals(kind)) {
            PageRunner.runAICommand(options, className);
            return;
        }
        if ("action".equals(kind)) {
            PageRunner.runAction(options, steps, className);
            return;
        }
        Class<?> cls = Class.forName(className);
        switch (kind) {
            case "upgrade":
                runUpgrade((IUpgradeService) cls.getDeclaredConstructor().newInstance());
                break;
            case "op":
                runOperation((AbstractOperationServicePlugIn) cls.getDeclaredConstructor().newInstance());
                break;
            case "task":
                Object task = cls.getDeclaredConstructor().newInstance();
                if (task instanceof kd.bos.schedule.form.AbstractTaskClick) {
                    TaskRunner.runClick((kd.bos.schedule.form.AbstractTaskClick) task, options, steps);
                } else {
                    runTask((AbstractTask) task);
                }
                break;
            case "call":
                runCall(cls);
                break;
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
    }

    /**
     * The steps, where a step "-" stands for the lines of standard input, one step a line: each line is
     * read only when the step before it has run and its record is printed and flushed.
     */
    static Iterable<String> steps(List<String> steps) {
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        Iterable<String> typed = () -> new com.google.common.collect.AbstractIterator<String>() {
            @Override
            protected String computeNext() {
                System.out.flush();
                try {
                    String line = in.readLine();
                    while (line != null && line.isBlank()) {
                        line = in.readLine();
                    }
                    return line == null ? endOfData() : line.strip();
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        };
        return com.google.common.collect.Iterables.concat(com.google.common.collect.Iterables.transform(steps,
                step -> "-".equals(step) ? typed : List.of(step)));
    }

    static void print(String step, Object returned, Map<String, List<String>> dbBefore) {
        System.out.println("== " + step);
        if (returned != null) {
            System.out.println("returned: " + returned);
        }
        printSeen(dbBefore);
    }

    /** What the views were asked to do, then printStored. */
    static void printSeen(Map<String, List<String>> dbBefore) {
        for (String line : FormHost.drainJournal()) {
            System.out.println(line);
        }
        printStored(dbBefore);
    }

    /** The rows the store saved, updated or deleted, then the database rows changed since dbBefore (when given). */
    static void printStored(Map<String, List<String>> dbBefore) {
        for (String line : Store.drainJournal()) {
            System.out.println("store: " + line);
        }
        if (dbBefore != null) {
            for (String line : DbDiff.diff(dbBefore, DbDiff.snapshot())) {
                System.out.println("db: " + line);
            }
        }
    }

    /** Steps: before, after (both by default), as the host runs them around an upgrade's SQL file. */
    private void runUpgrade(IUpgradeService service) {
        List<String> todo = steps.isEmpty() ? List.of("before", "after") : steps;
        String ver = options.getOrDefault("ver", "1.0");
        for (String step : steps(todo)) {
            Map<String, List<String>> before = DbDiff.snapshot();
            UpgradeResult result = "before".equals(step)
                    ? service.beforeExecuteSqlWithResult(ver, "1", "sys", options.get("sqlfile"))
                    : service.afterExecuteSqlWithResult(ver, "1", "sys", options.get("sqlfile"));
            print(step, result, before);
        }
    }

    /**
     * The operation --op (default save) on --entity: the stored rows of --ids, or the rows of
     * --rows (a JSON array).
     */
    private void runOperation(AbstractOperationServicePlugIn plugin) {
        String entity = options.get("entity");
        List<DynamicObject> objs = new ArrayList<>();
        if (options.containsKey("ids")) {
            for (String id : options.get("ids").split(",")) {
                DynamicObject obj = Store.byPk(entity, id.trim());
                if (obj == null) {
                    throw new IllegalArgumentException("no " + entity + " " + id);
                }
                objs.add(obj);
            }
        }
        if (options.containsKey("rows")) {
            JSONArray rows = JSON.parseArray(options.get("rows"));
            for (int i = 0; i < rows.size(); i++) {
                objs.add(Store.toObject(entity, rows.getJSONObject(i)));
            }
        }
        Map<String, List<String>> before = DbDiff.snapshot();
        List<String> errors = OperationRunner.run(plugin, entity, options.getOrDefault("op", "save"), objs.toArray(new DynamicObject[0]));
        errors.forEach(e -> System.out.println("validation: " + e));
        print("operation " + options.getOrDefault("op", "save"), errors.isEmpty() ? "success" : "errors: " + errors.size(), before);
    }

    /** Runs the task as the scheduler does, with --params (a JSON object) as its parameters. */
    private void runTask(AbstractTask task) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (options.containsKey("params")) {
            params.putAll(JSON.parseObject(options.get("params")));
        }
        TaskRunner.openParentList(options, params);
        Map<String, List<String>> before = DbDiff.snapshot();
        String outcome = "finished";
        try {
            task.execute(RequestContext.get(), params);
        } catch (RuntimeException e) {
            outcome = "failed: " + e;
        }
        task.getProgress().forEach(p -> System.out.println("progress: " + p));
        print("task", outcome, before);
    }

    /**
     * Each step names a public method; --args is a JSON array of its arguments. A static method is
     * called on the class, any other on a new instance (see newInstance).
     */
    private void runCall(Class<?> cls) throws Exception {
        if (options.containsKey("open")) {
            PageRunner.openPages(options.get("open"));
        }
        JSONArray args = options.containsKey("args") ? JSON.parseArray(options.get("args")) : new JSONArray();
        Object instance = null;
        for (String step : steps(steps)) {
            Method method = find(cls, step, args.size());
            if (!Modifier.isStatic(method.getModifiers()) && instance == null) {
                instance = newInstance(cls);
            }
            Type[] types = method.getGenericParameterTypes();
            Class<?>[] raw = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A Class argument is given by its name; a data entity (or an array of them) by JSON
                // objects of the --entity entity, as in a seed file; a form view (its argument null)
                // is a stand-in view of the --form form, whose record is printed.
                if (types[i] == kd.bos.form.IFormView.class) {
                    values[i] = standInView();
                } else if (raw[i] == Class.class) {
                    values[i] = Class.forName(args.getString(i));
                } else if (raw[i] == DynamicObject.class) {
                    values[i] = Store.toObject(options.getOrDefault("entity", "data"), args.getJSONObject(i));
                } else if (raw[i] == DynamicObject[].class) {
                    JSONArray rows = args.getJSONArray(i);
                    DynamicObject[] objs = new DynamicObject[rows.size()];
                    for (int r = 0; r < objs.length; r++) {
                        objs[r] = Store.toObject(options.getOrDefault("entity", "data"), rows.getJSONObject(r));
                    }
                    values[i] = objs;
                } else {
                    values[i] = args.getObject(i, types[i]);
                }
            }
            Map<String, List<String>> before = DbDiff.snapshot();
            Object result;
            try {
                result = method.invoke(instance, values);
            } catch (java.lang.reflect.InvocationTargetException e) {
                result = "threw " + e.getCause();
            }
            print("call " + step, describe(result), before);
        }
    }

    private kd.bos.mvc.form.FormView standInView;

    /** The stand-in view of the --form form that a call's view arguments and collaborators share. */
    private kd.bos.mvc.form.FormView standInView() {
        if (standInView == null) {
            kd.bos.form.FormShowParameter fp = new kd.bos.form.FormShowParameter();
            fp.setFormId(options.get("form"));
            standInView = new kd.bos.mvc.form.FormView(fp, "view");
        }
        return standInView;
    }

    /**
     * A new instance: by the no-argument constructor, else by a constructor that takes host
     * collaborators only (form view, page cache, data model, logger), given those of the stand-in view.
     */
    private Object newInstance(Class<?> cls) throws Exception {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            for (java.lang.reflect.Constructor<?> c : cls.getConstructors()) {
                Class<?>[] t = c.getParameterTypes();
                Object[] a = new Object[t.length];
                boolean ok = true;
                for (int i = 0; i < t.length && ok; i++) {
                    if (t[i] == kd.bos.form.IFormView.class) {
                        a[i] = standInView();
                    } else if (t[i] == kd.bos.form.IPageCache.class) {
                        a[i] = standInView().getPageCache();
                    } else if (t[i] == kd.bos.entity.datamodel.IDataModel.class) {
                        a[i] = standInView().getModel();
                    } else if (t[i] == kd.bos.logging.Log.class) {
                        a[i] = kd.bos.logging.LogFactory.getLog(cls);
                    } else {
                        ok = false;
                    }
                }
                if (ok) {
                    return c.newInstance(a);
                }
            }
            throw e;
        }
    }

    private static Method find(Class<?> cls, String name, int argCount) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount) {
                return m;
            }
        }
        throw new IllegalArgumentException("no public method " + name + " with " + argCount + " arguments");
    }

    static String describe(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof DynamicObject) {
            return value.toString();
        }
        try {
            return JSONObject.toJSONString(value);
        } catch (RuntimeException e) {
            return value.toString();
        }
    }
}

// Stand-in for the host platform: the runner's "form" kind. It opens a form, list, bill or mobile form
// with the plug-ins named, fires the steps asked for and prints, after each step, what the host saw:
// the view's record ("view: ..."), the model values that changed ("model: ..."), the store rows saved
// or deleted ("store: ...") and the database rows changed ("db: ...").
//
//   ./run.sh form PLUGIN[,PLUGIN2...] --form FORMID [--params JSON] [--pk PK] [--data seed.json]
//            [--controls key=Type[:baseEntity],...] [--values JSON] [steps...]
//
// Options:
//   --form      the form id (for a list plug-in: the list's entity unless --params names billFormId)
//   --params    show parameters, a JSON object: formId, caption, appId, pageId, parentPageId,
//               parentFormId, rootPageId, status (ADDNEW/EDIT/VIEW), billFormId, pkId, customParams
//               {...}; any other key becomes a custom parameter
//   --pk        primary key of the stored data entity to open (bill or form); the entity is the
//               form's entity (store "host_formconfig".entitytype, else the form id)
//   --controls  control types, where the key does not tell (see kd.bos.mvc.form.ControlTypes)
//   --values    values a new data entity starts with, a JSON object (entry rows as arrays of objects)
//   --pages     pages already open in the session: {"PAGEID": {"formId": ...,
//               "caption": ..., "billFormId": ... (a list of that entity; "selected": [pk, ...] its
//               selected rows; "filter": {field: value, ...} the rows it lists), "cache": {key: value, ...}}}
//               (a cache value that is not text is kept as JSON text); "plugins": class names,
//               comma-separated, the page's plug-ins ("in PAGEID open" fires its open events)
//
// The form's metadata comes from its row in the store entity "host_formconfig" (number = form id):
// "entitytype", "caption", "controls" {key: Type[:baseEntity]} (as --controls), "fields" {field: text|integer|decimal|boolean|multilang|basedata:ENTITY},
// which the model converts set values to, "defaults" {field: value, entry: [{field: value}]}, the
// values a new data entity and a new entry row start with (a default "now()" is the time of creation,
// as the platform fills creation and modification times), "plugins" (class names, comma-separated):
// a form shown by the view is joined to them and opened, "mobile": true, a mobile form, run and
// shown in a MobileFormView, and "opplugins" {operation: class names, comma-separated}, the operation
// plug-ins of the entity that a form's save and delete and a list's delete, enable and disable run
// through host.OperationRunner, as the host does. The module's own rows ship in
// src/main/resources/formconfig.json; a seeded row of the same number replaces the shipped one.
//
// Steps (one shell word each; words inside a step are separated by spaces; the last part of a step
// may hold spaces and JSON). A step list that does not begin with "open" opens first. The step list
// "-" reads the steps from standard input, one a line, each when the one before is printed.
//   open                          preOpenForm, initialize, registerListener, new or loaded data
//                                 (afterCreateNewData / afterLoadData), beforeBindData, afterBindData;
//                                 a list then loads its rows (setFilter, beforeCreateListDataProvider)
//   set FIELD[@ROW] VALUE         the model's setValue (propertyChanged); VALUE is JSON or plain text (a
//                                 "text" field takes VALUE as typed, unless it is a quoted JSON string)
//   type KEY TEXT                 the user types TEXT into editor control KEY (code or rich text editor)
//   click KEY [JSON]              a click on the control KEY (its click listeners), with the click's
//                                 parameters (a JSON object)
//   item KEY ITEMKEY [OPKEY] [JSON]  a click on item ITEMKEY of toolbar/menu KEY: the item listeners of
//                                 KEY and of ITEMKEY hear beforeItemClick (may cancel) and itemClick
//                                 (with the parameters JSON); then operation OPKEY, if given, runs as
//                                 "op" does
//   op OPKEY [TYPE]               a form operation: beforeDoOperation, the host's part (save/delete;
//                                 on a list: delete/new/modify/refresh), afterDoOperation
//   cell GRID ROW FIELD           a cell click (dblcell: double click)
//   row GRID ROW                  an entry row click (dblrow: double click)
//   addrow ENTRY                  a new entry row (afterAddRow)
//   delrow ENTRY ROW[,ROW...]     deletes entry rows (beforeDeleteRow may cancel, afterDeleteRow)
//   search KEY TEXT               text entered in search box KEY
//   tab KEY TABKEY                a tab page selected
//   tabclose KEY TABKEY           a tab page closed
//   tabreopen KEY TABKEY          a closed tab page reopened (tabReOpen)
//   complexsearch KEY TEXT        the client asks search box KEY for its complex search list
//                                 (getComPlexSearchList); the list is returned
//   in PAGE STEP                  runs STEP on another open view: PAGE is its page id or form id
//                                 (the newest view of the form; a form shown by the view, joined
//                                 to the plug-ins its form configuration names)
//   node KEY NODEID [PARENTID]    a tree view node click
//   treenode NODEID               a tree list's node click (buildTreeListFilter, then the rows)
//   refreshnode NODEID            a tree list asks for a node's children (refreshNode)
//   listbox KEY ITEMID            a list box item click
//   upload KEY JSONARRAY          files uploaded to KEY (upload, afterUpload); remove KEY JSONARRAY
//   custom KEY EVENTNAME [ARGS]   a custom event with key KEY (the control's key, or the event key
//                                 the client sends), its name and its arguments (text)
//   import JSONARRAY              rows imported into the form's entity (initImportData, beforeImportData
//                                 per row, then each row left saved)
//   callback NAME                 a client callback (clientCallBack)
//   closed ACTIONID [JSON]        a form shown with close callback ACTIONID closed, returning JSON
//                                 (or rows:PK[,PK...], the rows a list returns)
//   confirm CALLBACKID RESULT [CUSTOM]  the answer (Yes, No, OK, Cancel) to the confirmation the run
//                                 showed with CALLBACKID (OK on an OK/Cancel box comes back as Yes);
//                                 its custom value is CUSTOM, else the one the plug-in gave to
//                                 showConfirm; with no such confirmation open, nothing runs
//   f7 KEY PK[,PK...] [ROW]       base data picked in field KEY (beforeF7Select, afterF7Select)
//   select PK[,PK...]             selects list rows by key
//   listrow ROW                   a list row click (dbllistrow: double click, opens the bill)
//   hyperlink ROW FIELD           a hyperlink cell click on a list (billListHyperLinkClick)
//   refresh                       the list queries its rows again (setFilter)
//   filterf7 FIELD                the F7 of field FIELD in the list's filter panel opens
//                                 (filterContainerBeforeF7Select)
//   countdown KEY                 count-down KEY ended
//   progress KEY                  one tick of progress bar KEY
//   timer                         a timer elapsed (timerElapsed)
//   close                         the view closes (beforeClosed, pageRelease)
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UploadControl;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;

public final class FormRunner {
    private final Map<String, String> options;
    private final List<String> steps;
    private FormView view;
    private boolean notOpen;

    FormRunner(Map<String, String> options, List<String> steps) {
        this.options = options;
        this.steps = steps;
    }

    void run(String classNames) throws Exception {
        FormHost.clear();
        SessionManager.getCurrent().clear();
        PageCache.clearAll();
        if (options.containsKey("pages")) {
            openPages(JSON.parseObject(options.get("pages")));
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String name : classNames.split(",")) {
            plugins.add((IFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
        }
        view = createView(plugins.get(0));
        view.configure();
        if (options.containsKey("controls")) {
            for (String spec : options.get("controls").split(",")) {
                String[] kv = spec.split("=", 2);
                view.getControlTypes().put(kv[0].trim().toLowerCase(), kv[1].trim());
            }
        }
        if (options.containsKey("values")) {
            JSONObject values = JSON.parseObject(options.get("values"));
            DynamicObject seed = Store.toObject(view.getEntityId(), values);
            view.getFormModel().getDefaults().putAll(seed.getValues());
        }
        plugins.forEach(view::addPlugin);
        FormHost.drainJournal();
        Store.drainJournal();
        List<String> todo = new ArrayList<>(steps);
        if (todo.isEmpty() || !"open".equals(todo.get(0))) {
            todo.add(0, "open");
        }
        for (String step : Runner.steps(todo)) {
            Map<String, String> modelBefore = view.getFormModel().snapshot();
            Map<String, List<String>> dbBefore = DbDiff.snapshot();
            String outcome;
            try {
                outcome = notOpen && !"open".equals(step) ? "skipped: the form did not open" : step(step);
            } catch (RuntimeException e) {
                outcome = "threw " + e;
            }
            print(step, outcome, modelBefore, dbBefore);
        }
    }

    /** Pages the session already has open: page id -> {formId, billFormId, selected, filter, cache: {key: value}, plugins}. */
    private static void openPages(JSONObject pages) throws ReflectiveOperationException {
        for (String pageId : pages.keySet()) {
            JSONObject page = pages.getJSONObject(pageId);
            FormShowParameter p = page.containsKey("billFormId") ? new ListShowParameter() : new FormShowParameter();
            p.setPageId(pageId);
            p.setFormId(page.getString("formId"));
            if (page.containsKey("caption")) {
                p.setCaption(page.getString("caption"));
            }
            FormView open;
            if (p instanceof ListShowParameter) {
                ((ListShowParameter) p).setBillFormId(page.getString("billFormId"));
                JSONObject filter = page.containsKey("filter") ? page.getJSONObject("filter") : new JSONObject();
                filter.forEach((field, value) -> ((ListShowParameter) p).getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter(field, "=", value)));
                ListView list = new ListView((ListShowParameter) p, "page " + pageId);
                if (page.containsKey("selected")) {
                    list.refresh();
                    list.fireSelect(new ArrayList<>(page.getJSONArray("selected")));
                }
                open = list;
            } else {
                open = new FormView(p, "page " + pageId);
            }
            if (page.containsKey("plugins")) {
                open.configure();
                for (String name : page.getString("plugins").split(",")) {
                    open.addPlugin((IFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                }
            }
            JSONObject cache = page.getJSONObject("cache");
            if (cache != null) {
                cache.forEach((k, v) -> open.getPageCache().put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
            }
        }
    }

    private FormView createView(IFormPlugin first) {
        JSONObject params = options.containsKey("params") ? JSON.parseObject(options.get("params")) : new JSONObject();
        FormShowParameter p;
        if (first instanceof IListPlugin) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(params.containsKey("billFormId") ? params.getString("billFormId") : options.getOrDefault("entity", options.get("form")));
            p = lp;
        } else if (first instanceof AbstractBillPlugIn) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(options.get("pk"));
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(options.get("form"));
        if (options.get("pk") != null) {
            p.setStatus(OperationStatus.EDIT);
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
                case "formId": p.setFormId(String.valueOf(v)); break;
                case "caption": p.setCaption(String.valueOf(v)); break;
                case "appId": p.setAppId(String.valueOf(v)); break;
                case "pageId": p.setPageId(String.valueOf(v)); break;
                case "parentPageId": p.setParentPageId(String.valueOf(v)); break;
                case "parentFormId": p.setParentFormId(String.valueOf(v)); break;
                case "rootPageId": p.setRootPageId(String.valueOf(v)); break;
                case "status": p.setStatus(OperationStatus.valueOf(String.valueOf(v))); break;
                case "billFormId": break;
                case "pkId":
                    if (p instanceof BillShowParameter) {
                        ((BillShowParameter) p).setPkId(v);
                    }
                    break;
                case "customParams": p.getCustomParams().putAll(((JSONObject) v)); break;
                default: p.setCustomParam(e.getKey(), v);
            }
        }
        // the forms this one was opened from are open too, with no plug-ins
        if (p.getParentPageId() != null && SessionManager.getCurrent().getView(p.getParentPageId()) == null) {
            FormShowParameter parent = new FormShowParameter();
            parent.setPageId(p.getParentPageId());
            parent.setFormId(p.getParentFormId());
            new FormView(parent, "parent view");
        }
        if (p.getRootPageId() != null && !p.getRootPageId().equals(p.getParentPageId())
                && SessionManager.getCurrent().getView(p.getRootPageId()) == null) {
            FormShowParameter root = new FormShowParameter();
            root.setPageId(p.getRootPageId());
            new FormView(root, "main view");
        }
        if (first instanceof IListPlugin) {
            return new ListView((ListShowParameter) p, "view");
        }
        if (first instanceof AbstractMobFormPlugin || p.getFormConfig().isMobile()) {
            return new MobileFormView(p, "view");
        }
        return new FormView(p, "view");
    }

    private void print(String step, String outcome, Map<String, String> modelBefore, Map<String, List<String>> dbBefore) {
        System.out.println("== " + step);
        for (String line : FormHost.drainJournal()) {
            System.out.println(line);
        }
        Map<String, String> after = view.getFormModel().snapshot();
        for (Map.Entry<String, String> e : after.entrySet()) {
            String old = modelBefore.get(e.getKey());
            if (!e.getValue().equals(old)) {
                System.out.println("model: " + e.getKey() + " = " + e.getValue() + (old == null ? "" : " (was " + old + ")"));
            }
        }
        java.util.Set<String> rowsGone = new java.util.LinkedHashSet<>();
        for (String key : modelBefore.keySet()) {
            if (!after.containsKey(key)) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*\\[\\d+\\])\\.[^\\[]*$").matcher(key);
                String row = m.matches() ? m.group(1) : null;
                if (row != null && after.keySet().stream().noneMatch(k -> k.startsWith(row + "."))) {
                    rowsGone.add(row);
                } else {
                    System.out.println("model: " + key + " removed (was " + modelBefore.get(key) + ")");
                }
            }
        }
        rowsGone.forEach(row -> System.out.println("model: " + row + " removed"));
        Runner.printStored(dbBefore);
        if (outcome != null) {
            System.out.println("returned: " + outcome);
        }
    }

    private static String heard(int n) {
        return n == 0 ? "no listener heard it" : null;
    }

    /** Runs one step; returns what to print as returned, or null. */
    private String step(String step) {
        String[] w = step.trim().split("\\s+");
        switch (w[0]) {
            case "open":
                notOpen = !view.fireOpen(options.get("pk"));
                return notOpen ? "not opened" : null;
            case "set": {
                String[] p = step.trim().split("\\s+", 3);
                String field = p[1];
                int row = -1;
                if (field.contains("@")) {
                    row = Integer.parseInt(field.substring(field.indexOf('@') + 1));
                    field = field.substring(0, field.indexOf('@'));
                }
                // a text field takes the words as typed (a code keeps its leading zeros)
                boolean text = "text".equals(view.getFormModel().getFieldTypes().get(field)) && p.length > 2 && !p[2].startsWith("\"");
                Object value = p.length < 3 ? null : text ? p[2] : fieldValue(p[2]);
                if (row < 0) {
                    view.getModel().setValue(field, value);
                } else {
                    view.getModel().setValue(field, value, row);
                }
                return null;
            }
            case "type":
                this.<Control>control(w[1]).input(rest(step, 2));
                return null;
            case "click":
                return heard(control(w[1]).fireClick(w.length > 2 ? JSON.parseObject(rest(step, 2)) : new LinkedHashMap<>()));
            case "item": {
                String opKey = w.length > 3 && !w[3].startsWith("{") ? w[3] : null;
                String json = w.length > 3 ? rest(step, opKey == null ? 3 : 4) : "";
                Map<String, Object> params = json.isEmpty() ? new LinkedHashMap<>() : JSON.parseObject(json);
                int n = view.fireItemClick(w[1], w[2], opKey, params);
                return n < 0 ? "cancelled" : heard(n) != null ? heard(n) : opKey != null ? String.valueOf(view.getLastItemOperation()) : null;
            }
            case "op":
                return String.valueOf(view.fireOperation(w[1], w.length > 2 ? w[2] : null));
            case "cell":
            case "dblcell":
                return heard(this.<AbstractGrid>control(w[1]).fireCellClick(Integer.parseInt(w[2]), w[3], "dblcell".equals(w[0])));
            case "row":
            case "dblrow":
                return heard(this.<AbstractGrid>control(w[1]).fireRowClick(Integer.parseInt(w[2]), "dblrow".equals(w[0])));
            case "addrow":
                return "row " + view.getModel().createNewEntryRow(w[1]);
            case "delrow":
                view.getModel().deleteEntryRows(w[1], Arrays.stream(w[2].split(",")).mapToInt(Integer::parseInt).toArray());
                return null;
            case "search":
                return heard(this.<Search>control(w[1]).fireSearch(rest(step, 2)));
            case "tab":
                return heard(this.<Tab>control(w[1]).fireTabSelected(w[2]));
            case "tabclose":
                return heard(this.<Tab>control(w[1]).fireTabClose(w[2]));
            case "tabreopen":
                return heard(this.<Tab>control(w[1]).fireTabReOpen(w[2]));
            case "complexsearch":
                return FormHost.str(this.<Search>control(w[1]).fireComplexSearch(rest(step, 2)));
            case "in": {
                FormView main = view;
                boolean mainNotOpen = notOpen;
                view = otherView(w[1]);
                try {
                    return step(rest(step, 2));
                } finally {
                    // another page that did not open leaves the steps of the runner's own form to run
                    view = main;
                    notOpen = mainNotOpen;
                }
            }
            case "node":
                return heard(this.<TreeView>control(w[1]).fireNodeClick(w.length > 3 ? w[3] : null, w[2]));
            case "treenode":
                listView().fireTreeNodeClick(w[1]);
                return null;
            case "refreshnode":
                return "children " + FormHost.str(listView().fireRefreshNode(w[1]));
            case "listbox":
                return heard(this.<Listbox>control(w[1]).fireListboxClick(w[2]));
            case "upload":
            case "remove": {
                JSONArray files = JSON.parseArray(rest(step, 2));
                return heard(this.<UploadControl>control(w[1]).fireUpload(files.toArray(), "remove".equals(w[0])));
            }
            case "custom":
                view.fireCustomEvent(w[1], w[2], w.length > 3 ? rest(step, 3) : null);
                return null;
            case "import": {
                List<Map<String, Object>> rows = new ArrayList<>();
                JSONArray json = JSON.parseArray(rest(step, 1));
                for (int i = 0; i < json.size(); i++) {
                    rows.add(json.getJSONObject(i));
                }
                return "imported " + view.fireImport(rows);
            }
            case "callback":
                view.fireClientCallBack(w[1]);
                return null;
            case "closed":
                return heard(view.fireClosed(w[1], w.length > 2 ? closedValue(rest(step, 2)) : null));
            case "confirm": {
                int n = view.fireConfirm(w[1], MessageBoxResult.of(w[2]), w.length > 3 ? rest(step, 3) : null);
                return n < 0 ? "no confirmation " + w[1] + " was asked" : heard(n);
            }
            case "f7": {
                List<Object> pks = new ArrayList<>();
                for (String pk : w[2].split(",")) {
                    pks.add(value(pk));
                }
                Object shown = this.<BasedataEdit>control(w[1]).fireF7Select(pks, w.length > 3 ? Integer.parseInt(w[3]) : -1);
                return shown == null ? "cancelled by beforeF7Select" : "F7 list " + FormHost.str(shown);
            }
            case "select": {
                List<Object> pks = new ArrayList<>();
                for (String pk : w[1].split(",")) {
                    pks.add(value(pk));
                }
                listView().fireSelect(pks);
                return "selected " + listView().getSelectedRows();
            }
            case "listrow":
            case "dbllistrow":
                return heard(listView().fireListRowClick(Integer.parseInt(w[1]), "dbllistrow".equals(w[0])));
            case "hyperlink":
                listView().fireHyperLinkClick(Integer.parseInt(w[1]), w[2]);
                return null;
            case "refresh":
                listView().refresh();
                return null;
            case "filterf7":
                return listView().fireFilterContainerBeforeF7Select(w[1]);
            case "countdown":
                return heard(this.<CountDown>control(w[1]).fireCountDownEnd());
            case "progress": {
                ProgressEvent e = this.<ProgressBar>control(w[1]).fireProgress();
                return e == null ? heard(0) : "progress " + e.getProgress() + (e.getText() == null ? "" : " " + e.getText());
            }
            case "timer":
                view.fireTimerElapsed();
                return null;
            case "close":
                view.close();
                return view.isClosed() ? "closed" : "still open";
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    private <T extends Control> T control(String key) {
        return view.getControl(key);
    }

    /** The open view of the page id, else the newest open view of the form id. */
    private static FormView otherView(String page) {
        kd.bos.form.IFormView found = SessionManager.getCurrent().getView(page);
        if (found == null) {
            for (kd.bos.form.IFormView v : SessionManager.getCurrent().getViews()) {
                if (page.equals(v.getFormId()) && v instanceof FormView
                        && (found == null || ((FormView) v).getOpenSeq() > ((FormView) found).getOpenSeq())) {
                    found = v;
                }
            }
        }
        if (!(found instanceof FormView)) {
            throw new IllegalArgumentException("no open view " + page);
        }
        return (FormView) found;
    }

    private ListView listView() {
        if (!(view instanceof ListView)) {
            throw new IllegalStateException("not a list");
        }
        return (ListView) view;
    }

    private static String rest(String step, int skipWords) {
        String[] p = step.trim().split("\\s+", skipWords + 1);
        return p.length > skipWords ? p[skipWords] : "";
    }

    /** A closed form's return: "rows:PK,PK" is the selection a list returns, else a value. */
    private static Object closedValue(String text) {
        if (!text.startsWith("rows:")) {
            return value(text);
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (String pk : text.substring(5).split(",")) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(value(pk)));
        }
        return rows;
    }

    /** A field's value: as value(), with objects and arrays read as a seed's are (locale texts, rows). */
    private static Object fieldValue(String text) {
        Object v = value(text);
        if (v instanceof JSONObject || v instanceof JSONArray) {
            JSONObject holder = new JSONObject();
            holder.put("v", v);
            return Store.toObject("v", holder).get("v");
        }
        return v;
    }

    /** A step's value: JSON (numbers, true/false, null, "text", objects, arrays) or else plain text. */
    private static Object value(String text) {
        try {
            Object v = JSON.parse(text);
            if (v instanceof Integer) {
                return ((Integer) v).longValue();
            }
            return v;
        } catch (RuntimeException e) {
            return text;
        }
    }
}

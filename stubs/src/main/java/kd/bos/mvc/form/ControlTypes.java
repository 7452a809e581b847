// Stand-in for the host platform: makes the control of a key. The type is the one the form's
// configuration or the runner names (--controls key=Type[:baseEntity]) or else guessed from the
// key (e.g. "...toolbar..." a toolbar, "...entryentity" an entry grid, "btn..." a button, a key that
// names a value of the data entity a field editor).
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

public final class ControlTypes {
    private static final Map<String, String> TYPES = new LinkedHashMap<>();
    private static final String[][] GUESSES = {
        {"themeoperationbar", "kd.svc.control.ThemeOperationBar"},
        {"billlist", "kd.bos.list.BillList"},
        {"bizcustomlist", "kd.bos.list.BizCustomList"},
        {"toolbar", "kd.bos.form.control.Toolbar"},
        {"tbmain", "kd.bos.form.control.Toolbar"},
        {"floatmenu", "kd.bos.form.control.FloatMenu"},
        {"cardentry", "kd.bos.form.cardentry.CardEntry"},
        {"entryentity", "kd.bos.form.control.EntryGrid"},
        {"entry", "kd.bos.form.control.EntryGrid"},
        {"search", "kd.bos.form.control.Search"},
        {"tabpage", "kd.bos.form.container.TabPage"},
        {"tab", "kd.bos.form.container.Tab"},
        {"treeview", "kd.bos.form.control.TreeView"},
        {"listbox", "kd.bos.ext.form.control.Listbox"},
        {"countdown", "kd.bos.ext.form.control.CountDown"},
        {"progressbar", "kd.bos.form.control.ProgressBar"},
        {"gridcontainer", "kd.bos.ext.form.container.GridContainer"},
        {"attachment", "kd.bos.form.control.AttachmentPanel"},
        {"upload", "kd.bos.form.control.AttachmentPanel"},
        {"filepanel", "kd.bos.form.control.AttachmentPanel"},
        {"label", "kd.bos.form.control.Label"},
        {"usericon", "kd.bos.form.control.Image"},
        {"image", "kd.bos.form.control.Image"},
        {"img", "kd.bos.form.control.Image"},
        {"vector", "kd.bos.form.control.Vector"},
        {"svg", "kd.bos.form.control.Vector"},
        {"html", "kd.bos.form.control.Html"},
        {"iframe", "kd.bos.form.control.IFrame"},
        {"qrcode", "kd.bos.form.control.QRCode"},
        {"richtext", "kd.bos.form.control.RichTextEditor"},
        {"codeedit", "kd.bos.form.control.CodeEdit"},
        {"customcontrol", "kd.bos.ext.form.control.CustomControl"},
        {"combo", "kd.bos.form.field.ComboEdit"},
        {"panel", "kd.bos.form.container.Container"},
        {"container", "kd.bos.form.container.Container"},
        {"btn", "kd.bos.form.control.Button"},
        {"button", "kd.bos.form.control.Button"},
    };

    static {
        for (String[] g : GUESSES) {
            TYPES.put(g[0], g[1]);
        }
    }

    private ControlTypes() {
    }

    /** Makes the control; spec is a simple or full class name, optionally ":baseEntity" for base data. */
    public static Control create(String key, String spec, DynamicObject data) {
        String type = null;
        String baseEntity = null;
        if (spec != null) {
            int colon = spec.indexOf(':');
            type = colon < 0 ? spec : spec.substring(0, colon);
            baseEntity = colon < 0 ? null : spec.substring(colon + 1);
        } else {
            String k = key.toLowerCase();
            for (Map.Entry<String, String> g : TYPES.entrySet()) {
                if (k.contains(g.getKey())) {
                    type = g.getValue();
                    break;
                }
            }
            if (type == null) {
                Object v = data == null ? null : data.get(key);
                type = v instanceof DynamicObject ? "kd.bos.form.field.BasedataEdit" : "kd.bos.form.field.TextEdit";
            }
        }
        Control c = instantiate(type);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).setBaseEntityId(baseEntity);
        }
        return c;
    }

    private static Control instantiate(String type) {
        String[] candidates = type.contains(".") ? new String[] {type}
                : new String[] {"kd.bos.form.control." + type, "kd.bos.form.field." + type, "kd.bos.form.container." + type,
                    "kd.bos.ext.form.control." + type, "kd.bos.ext.form.container." + type, "kd.bos.list." + type,
                    "kd.bos.form.cardentry." + type, "kd.svc.control." + type};
        for (String name : candidates) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + name, e);
            }
        }
        throw new IllegalArgumentException("no control type " + type);
    }
}

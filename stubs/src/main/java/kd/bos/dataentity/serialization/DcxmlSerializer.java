// Stand-in for the host platform: reads DCXML into objects. The root element and each collection item are
// built as the binder's type of their element name; a child element sets the property of its name (a list
// property takes the child's items); a DynamicObject item takes its children as values.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Parsing goes from deserializeFromString to read, which works by reflection: each child element
 * calls the last public one-argument setter named "set" plus the element name, ignoring case, and
 * passes a list of bound items, a Long, or the element's raw text.
 */
public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean ignorePkValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignorePkValue) {
        this.ignorePkValue = ignorePkValue;
    }

    public Object deserializeFromString(String xml, Object base) {
        try {
            Element root = DocumentHelper.parseText(xml).getRootElement();
            Class<?> type = binder.getType(root.getName());
            if (type == null) {
                throw new IllegalArgumentException("unknown element " + root.getName());
            }
            return read(root, type);
        } catch (DocumentException | ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Object read(Element el, Class<?> type) throws ReflectiveOperationException {
        if (type == DynamicObject.class) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(el.getName()));
            for (Element child : el.elements()) {
                if (!(ignorePkValue && "id".equalsIgnoreCase(child.getName()))) {
                    obj.set(child.getName(), child.getText());
                }
            }
            return obj;
        }
        Object obj = type.getDeclaredConstructor().newInstance();
        for (Element child : el.elements()) {
            Method setter = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equalsIgnoreCase("set" + child.getName()) && m.getParameterCount() == 1) {
                    setter = m;
                }
            }
            if (setter == null) {
                continue;
            }
            Class<?> pt = setter.getParameterTypes()[0];
            if (List.class.isAssignableFrom(pt)) {
                List<Object> items = new ArrayList<>();
                for (Element item : child.elements()) {
                    Class<?> itemType = binder.getType(item.getName());
                    if (itemType != null) {
                        items.add(read(item, itemType));
                    }
                }
                setter.invoke(obj, items);
            } else if (pt == Long.class || pt == long.class) {
                setter.invoke(obj, Long.valueOf(child.getTextTrim()));
            } else {
                setter.invoke(obj, child.getText());
            }
        }
        return obj;
    }
}

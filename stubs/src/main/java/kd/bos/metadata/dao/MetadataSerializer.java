// Stand-in for the host platform: the metadata serializer. An object's properties are its getters marked
// SimplePropertyAttribute or CollectionPropertyAttribute; a diff XML keeps only what differs from a base
// object, collection items matched by their primary-key property (added, edited or removed).
package kd.bos.metadata.dao;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class MetadataSerializer {
    private final String domain;

    public MetadataSerializer(String domain) {
        this.domain = domain;
    }

    public String buildDiffXml(Object obj, Object base, boolean onlyLocaleValue, boolean withPkValue) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement(obj.getClass().getSimpleName());
        root.addAttribute("domain", domain);
        writeDiff(root, obj, base);
        return doc.asXML();
    }

    /** A copy of the base with the diff XML applied to it. */
    public Object deserializeFromXml(String xml, Object base, boolean withPkValue) {
        if (base == null) {
            throw new IllegalArgumentException("a diff XML needs its base object");
        }
        try {
            Object target = copy(base);
            apply(DocumentHelper.parseText(xml).getRootElement(), target);
            return target;
        } catch (DocumentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static final class Prop {
        String name;
        Method getter;
        Method setter;
        Class<?> itemType;
        boolean primaryKey;

        Object get(Object o) {
            try {
                return getter.invoke(o);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object o, Object v) {
            try {
                if (setter != null && !(v == null && setter.getParameterTypes()[0].isPrimitive())) {
                    setter.invoke(o, v);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Map<String, Prop> props(Class<?> type) {
        Map<String, Prop> out = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            SimplePropertyAttribute simple = m.getAnnotation(SimplePropertyAttribute.class);
            CollectionPropertyAttribute coll = m.getAnnotation(CollectionPropertyAttribute.class);
            if ((simple == null && coll == null) || m.getParameterCount() != 0) {
                continue;
            }
            String bean = m.getName().replaceFirst("^(get|is)", "");
            Prop p = new Prop();
            String named = simple != null ? simple.name() : coll.name();
            p.name = named.isEmpty() ? bean : named;
            p.getter = m;
            p.itemType = coll == null ? null : coll.collectionItemPropertyType();
            p.primaryKey = simple != null && simple.isPrimaryKey();
            for (Method s : type.getMethods()) {
                if (s.getName().equals("set" + bean) && s.getParameterCount() == 1) {
                    p.setter = s;
                }
            }
            out.put(p.name, p);
        }
        return out;
    }

    private static String pk(Object item) {
        for (Prop p : props(item.getClass()).values()) {
            if (p.primaryKey) {
                return String.valueOf(p.get(item));
            }
        }
        return String.valueOf(System.identityHashCode(item));
    }

    private static List<?> list(Object v) {
        return v == null ? new ArrayList<>() : (List<?>) v;
    }

    private static void writeDiff(Element el, Object obj, Object base) {
        for (Prop p : props(obj.getClass()).values()) {
            if (p.itemType != null) {
                Map<String, Object> baseItems = new LinkedHashMap<>();
                for (Object b : list(base == null ? null : p.get(base))) {
                    baseItems.put(pk(b), b);
                }
                Element coll = DocumentHelper.createElement(p.name);
                for (Object item : list(p.get(obj))) {
                    String key = pk(item);
                    Object baseItem = baseItems.remove(key);
                    Element it = DocumentHelper.createElement(item.getClass().getSimpleName());
                    it.addAttribute("oid", key);
                    writeDiff(it, item, baseItem);
                    if (baseItem == null) {
                        coll.add(it.addAttribute("action", "add"));
                    } else if (it.hasContent()) {
                        coll.add(it.addAttribute("action", "edit"));
                    }
                }
                for (Map.Entry<String, Object> removed : baseItems.entrySet()) {
                    coll.addElement(removed.getValue().getClass().getSimpleName()).addAttribute("oid", removed.getKey())
                            .addAttribute("action", "remove");
                }
                if (coll.hasContent()) {
                    el.add(coll);
                }
            } else {
                Object v = p.get(obj);
                Object bv = base == null ? null : p.get(base);
                if (base == null ? v != null : !Objects.equals(v, bv)) {
                    Element e = el.addElement(p.name);
                    if (v == null) {
                        e.addAttribute("null", "true");
                    } else {
                        e.setText(String.valueOf(v));
                    }
                }
            }
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copy(Object src) {
        Object dst = newInstance(src.getClass());
        for (Prop p : props(src.getClass()).values()) {
            Object v = p.get(src);
            if (p.itemType != null && v != null) {
                List<Object> items = new ArrayList<>();
                list(v).forEach(i -> items.add(copy(i)));
                p.set(dst, items);
            } else {
                p.set(dst, v);
            }
        }
        return dst;
    }

    @SuppressWarnings("unchecked")
    private static void apply(Element el, Object target) {
        Map<String, Prop> props = props(target.getClass());
        for (Element child : el.elements()) {
            Prop p = props.get(child.getName());
            if (p == null) {
                continue;
            }
            if (p.itemType == null) {
                p.set(target, "true".equals(child.attributeValue("null")) ? null
                        : convert(child.getText(), p.setter.getParameterTypes()[0]));
                continue;
            }
            List<Object> items = (List<Object>) p.get(target);
            if (items == null) {
                items = new ArrayList<>();
                p.set(target, items);
            }
            for (Element it : child.elements()) {
                String key = it.attributeValue("oid");
                Object found = null;
                for (Object item : items) {
                    if (pk(item).equals(key)) {
                        found = item;
                    }
                }
                String action = it.attributeValue("action");
                if ("remove".equals(action)) {
                    items.remove(found);
                } else if (found != null) {
                    apply(it, found);
                } else {
                    Object item = newInstance(p.itemType);
                    apply(it, item);
                    items.add(item);
                }
            }
        }
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}

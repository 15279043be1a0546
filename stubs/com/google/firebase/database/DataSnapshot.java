// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one location's data.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public DataSnapshot child(String path) {
        String[] keys = FirebaseDatabase.split(path);
        return new DataSnapshot(keys.length == 0 ? key : FirebaseDatabase.key(keys), FirebaseDatabase.get(value, keys));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return convert(value, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    // Numbers are stored as Long (whole) or Double; a stored value is not turned into another
    // type (a number read as String fails, as with the service).
    private static Object convert(Object v, Class<?> type) {
        if (v == null) return null;
        // Children always come back as a Map here. Firebase can return children keyed 0, 1, 2 as a
        // List.
        if (type == Object.class && v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put((String) e.getKey(), convert(e.getValue(), Object.class));
            }
            return map;
        }
        if (type == Object.class || (type == String.class && v instanceof String)) return v;
        if ((type == Boolean.class || type == boolean.class) && v instanceof Boolean) return v;
        // A Long read as Integer or int throws here, while Firebase converts it when it fits.
        if ((type == Long.class || type == long.class) && v instanceof Long) return v;
        if ((type == Double.class || type == double.class) && v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return toObject((Map<?, ?>) v, type);
        }
        throw new DatabaseException("Can't convert a value of type " + v.getClass().getName()
                + " to " + type.getName());
    }

    // Fills a new instance, made with its no-arg constructor, through public fields or setters
    // named after the keys; keys with neither are skipped.
    private static Object toObject(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String name = (String) e.getKey();
                Field field = field(type, name);
                Method setter = setter(type, name);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(object, convert(e.getValue(), field.getType()));
                } else if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(object, convert(e.getValue(), setter.getParameterTypes()[0]));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't make a " + type.getName() + ": " + e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Method setter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) return method;
        }
        return null;
    }
}

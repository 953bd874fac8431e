package de.cybefen.android_365steps.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Readable text of an object for the log: a collection's elements one per line, each with its
 * fields and their values.
 */
public class Dumper {

    public static String dump(Object o) {
        if (o instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            for (Object element : (Iterable<?>) o) {
                sb.append(dump(element)).append('\n');
            }
            return sb.toString();
        }
        if (o == null) return "null";
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append(" {");
        for (Field f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            try {
                sb.append(' ').append(f.getName()).append('=').append(f.get(o));
            } catch (IllegalAccessException e) {
                sb.append(' ').append(f.getName()).append("=?");
            }
        }
        return sb.append(" }").toString();
    }
}

/*
 * Stand-in for Flutter's StandardMessageCodec: the values that cross a channel come out as the real
 * codec decodes them (whole numbers as Integer when they fit 32 bits, else Long; other numbers as
 * Double; String, Boolean, List, Map, byte[] and the typed arrays), and a value that the codec cannot
 * write is refused with the IllegalArgumentException that Flutter throws.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandardMessageCodec {
    private StandardMessageCodec() {
    }

    public static Object carry(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof float[] || value instanceof double[]) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Long) {
            long l = (Long) value;
            return l == (int) l ? (Object) Integer.valueOf((int) l) : Long.valueOf(l);
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(carry(o));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(carry(e.getKey()), carry(e.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}

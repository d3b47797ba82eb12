package com.wm.data;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the Integration Server's IDataUtil: reads and writes an IData by key through one of
 * its cursors.
 */
public class IDataUtil {

    /** Replaces the value of an existing key, else appends the key. */
    public static void put(IDataCursor cursor, String key, Object value) {
        cursor.data.put(key, value);
    }

    public static Object get(IDataCursor cursor, String key) {
        Map.Entry<String, Object> entry = cursor.data.entry(key);
        return entry == null ? null : entry.getValue();
    }

    public static String getString(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof String ? (String) value : null;
    }

    public static IData getIData(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData ? (IData) value : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData[] ? (IData[]) value : null;
    }

    public static void remove(IDataCursor cursor, String key) {
        cursor.data.entries.remove(cursor.data.entry(key));
    }

    /** Copies the entries of src into dst; a null src leaves dst as it is. */
    public static void merge(IData src, IData dst) {
        if (src == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : new ArrayList<>(src.entries)) {
            dst.put(entry.getKey(), entry.getValue());
        }
    }
}

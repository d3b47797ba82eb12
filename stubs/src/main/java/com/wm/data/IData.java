/*
 * IData is an interface in the Integration Server; here it is a class whose entry list the cursors
 * and IDataUtil read directly.
 */
package com.wm.data;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Integration Server's IData: ordered key/value pairs, read and written through
 * an {@link IDataCursor}.
 */
public class IData {

    final List<Map.Entry<String, Object>> entries = new ArrayList<>();

    public IDataCursor getCursor() {
        return new IDataCursor(this);
    }

    Map.Entry<String, Object> entry(String key) {
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getKey().equals(key)) {
                return entry;
            }
        }
        return null;
    }

    void put(String key, Object value) {
        Map.Entry<String, Object> entry = entry(key);
        if (entry == null) {
            entries.add(new AbstractMap.SimpleEntry<>(key, value));
        } else {
            entry.setValue(value);
        }
    }

    /** The entries as {key=value, ...}, arrays with their elements. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : entries) {
            Object value = entry.getValue();
            sb.append(sb.length() > 1 ? ", " : "").append(entry.getKey()).append('=')
                    .append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value);
        }
        return sb.append('}').toString();
    }
}

package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's java.util.Map view of an IData: reads and writes go through to the
 * IData.
 */
public class IDataMap extends AbstractMap<String, Object> {

    private final IData data;

    public IDataMap() {
        this(IDataFactory.create());
    }

    public IDataMap(IData data) {
        this.data = data;
    }

    public IData getIData() {
        return data;
    }

    @Override
    public Object get(Object key) {
        return IDataUtil.get(data.getCursor(), (String) key);
    }

    @Override
    public Object put(String key, Object value) {
        Object previous = get(key);
        IDataUtil.put(data.getCursor(), key, value);
        return previous;
    }

    @Override
    public Object remove(Object key) {
        Object previous = get(key);
        IDataUtil.remove(data.getCursor(), (String) key);
        return previous;
    }

    public String getAsString(String key) {
        return IDataUtil.getString(data.getCursor(), key);
    }

    public IData[] getAsIDataArray(String key) {
        return IDataUtil.getIDataArray(data.getCursor(), key);
    }

    /** A snapshot of the entries, in the IData's order. */
    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        Map<String, Object> entries = new LinkedHashMap<>();
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            entries.put(cursor.getKey(), cursor.getValue());
        }
        return entries.entrySet();
    }
}

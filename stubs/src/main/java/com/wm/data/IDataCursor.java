package com.wm.data;

/**
 * Stand-in for the Integration Server's IDataCursor: starts before the first entry of its IData.
 */
public class IDataCursor {

    final IData data;
    private int position = -1;

    IDataCursor(IData data) {
        this.data = data;
    }

    public boolean next() {
        if (position < data.entries.size()) {
            position++;
        }
        return position < data.entries.size();
    }

    public String getKey() {
        return data.entries.get(position).getKey();
    }

    public Object getValue() {
        return data.entries.get(position).getValue();
    }

    public void destroy() {
        // nothing to release in the stand-in
    }
}

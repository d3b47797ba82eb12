package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Stand-in for the Integration Server's namespace node: the values of its node.ndf.
 */
public class NSNode {

    private final IData values;

    public NSNode(IData values) {
        this.values = values;
    }

    public IData getValues() {
        return values;
    }

    public String getComment() {
        return IDataUtil.getString(values.getCursor(), "node_comment");
    }
}

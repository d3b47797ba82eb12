package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;

/**
 * Stand-in for the Integration Server's built-in namespace services.
 */
public class ns {

    /** Input name; output name, LOCK_STATUS and the node's values. An unknown name fails. */
    public static void getNode(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String name = IDataUtil.getString(cursor, "name");
        NSNode node = Namespace.current().getNode(name);
        if (node == null) {
            throw new ServiceException("Unknown node: " + name);
        }
        IDataUtil.put(cursor, "LOCK_STATUS", Integer.valueOf(0));
        IDataUtil.put(cursor, "node", node.getValues());
        cursor.destroy();
    }
}

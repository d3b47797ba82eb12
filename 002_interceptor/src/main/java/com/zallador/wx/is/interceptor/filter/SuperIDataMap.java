package com.zallador.wx.is.interceptor.filter;

import com.wm.data.IData;
import com.zallador.util.IDataMap;

/**
 * The pipeline as filter expressions see it: nested documents come back as SuperIDataMap too, so
 * that an expression such as pipeline.customer.country == 'DE' reaches them.
 */
public class SuperIDataMap extends IDataMap {

	public SuperIDataMap(IData data) {
		super(data);
	}

	@Override
	public Object get(Object key) {
		Object value = super.get(key);
		// Wraps on every get, so nested documents answer dotted access such as
		// pipeline.customer.country.
		if (value instanceof IData) {
			return new SuperIDataMap((IData) value);
		}
		if (value instanceof IData[]) {
			IData[] documents = (IData[]) value;
			SuperIDataMap[] maps = new SuperIDataMap[documents.length];
			for (int i = 0; i < documents.length; i++) {
				// Null entries stay null instead of being wrapped.
				maps[i] = documents[i] == null ? null : new SuperIDataMap(documents[i]);
			}
			return maps;
		}
		// Other values, String arrays included, come back unchanged.
		return value;
	}
}

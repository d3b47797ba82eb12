/*
 * Gson serializer for the map from root service name to ServiceRuntimeGraph. serialize drops the
 * map keys and emits a JSON array of the graphs, each serialized through the context so that
 * adapters registered for ServiceRuntimeGraph apply. serializeWithServiceNames instead builds one
 * object per entry, holding the key, the graph's statistics and its children map.
 */
package com.zallador.wx.is.interceptor.measure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class ServiceNameToServiceGraphMappingSerializer implements JsonSerializer<ConcurrentMap<String, ServiceRuntimeGraph>> {

	@Override
	public JsonElement serialize(final ConcurrentMap<String, ServiceRuntimeGraph> src, final Type typeOfSrc, final JsonSerializationContext context) {
		JsonArray ja = new JsonArray();
		Iterator<Map.Entry<String, ServiceRuntimeGraph>> it = src.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ServiceRuntimeGraph> entry = it.next();
			// The array order follows the ConcurrentMap's iteration order, which the map does not
			// define.
			ja.add(context.serialize(entry.getValue()));
		}
		return ja;
	}

	public JsonElement serializeWithServiceNames(final ConcurrentMap<String, ServiceRuntimeGraph> src, final Type typeOfSrc, final JsonSerializationContext context) {
		JsonArray ja = new JsonArray();
		Iterator<Map.Entry<String, ServiceRuntimeGraph>> it = src.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ServiceRuntimeGraph> entry = it.next();
			JsonObject jo = new JsonObject();
			jo.addProperty("serviceNayme", entry.getKey());
			jo.add("stats", context.serialize(entry.getValue().getStats()));
			jo.add("children", context.serialize(entry.getValue().getChildren()));
			ja.add(jo);
		}
		return ja;
	}
}

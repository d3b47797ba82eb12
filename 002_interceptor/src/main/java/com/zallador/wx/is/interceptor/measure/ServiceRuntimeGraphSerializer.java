/*
 * Turns a runtime graph node into a JSON object with its service name, its stats and a children
 * array, walking the tree depth-first through the Gson context.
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

public class ServiceRuntimeGraphSerializer implements JsonSerializer<ServiceRuntimeGraph> {

	@Override
	public JsonElement serialize(ServiceRuntimeGraph src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jo = new JsonObject();
		jo.addProperty("serviceName", src.getServiceName());
		jo.add("stats", context.serialize(src.getStats()));
		
		JsonArray ja = new JsonArray();
		
		// Only map values are written, so the child keys are dropped; array order follows the
		// map's iteration order.
		for(Iterator<Map.Entry<String, ServiceRuntimeGraph>> it = src.getChildren().entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, ServiceRuntimeGraph> entry = it.next();
			ja.add(context.serialize(entry.getValue()));
		}
		jo.add("children", ja);
		return jo;
	}
}

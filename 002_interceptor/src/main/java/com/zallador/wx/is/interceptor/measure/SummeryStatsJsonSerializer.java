/*
 * Writes a SummaryStatistics as a JSON object whose timing figures and invocation count are all
 * strings, each formatted by one shared, locale-dependent NumberFormat.
 */
package com.zallador.wx.is.interceptor.measure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.NumberFormat;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class SummeryStatsJsonSerializer implements JsonSerializer<SummaryStatistics> {

	@Override
	public JsonElement serialize(SummaryStatistics src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jo = new JsonObject();
		jo.addProperty("avgRuntimeNano", convert(src.getMean()));
		jo.addProperty("standardDeviationNano", convert(src.getStandardDeviation()));
		jo.addProperty("minNano", convert(src.getMin()));
		jo.addProperty("maxNano", convert(src.getMax()));
		jo.addProperty("varianceNano", convert(src.getVariance()));
		jo.addProperty("sumNano", convert(src.getSum()));
		// The long count is widened to double so it goes through the same formatter.
		jo.addProperty("invocations", convert(src.getN()));
		return jo;
	}

	
	NumberFormat f = NumberFormat.getInstance();
	
	private String convert(double d) {
		// Grouping is switched off so 1234567.5 becomes "1234567.5" rather than "1,234,567.5"; the
		// default instance also keeps at most three fraction digits.
		f.setGroupingUsed(false);
		return f.format(d);
	}
}

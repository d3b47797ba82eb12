/*
 * Turns a commons-math DescriptiveStatistics into a flat JSON object for the runtime graph output,
 * holding central values, spread, extremes, sum, three percentiles and the value count. Every
 * number is written as a string through a default-locale NumberFormat with grouping switched off,
 * so 1234567 is written as 1234567 rather than 1,234,567.
 */
package com.zallador.wx.is.interceptor.measure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.NumberFormat;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class DescriptiveStatsJsonSerializer implements JsonSerializer<DescriptiveStatistics> {

	@Override
	public JsonElement serialize(final DescriptiveStatistics src, final Type typeOfSrc, final JsonSerializationContext context) {
		JsonObject jo = new JsonObject();
		jo.addProperty("avgRuntimeNano", convert(src.getMean()));
		jo.addProperty("standardDeviationNano", convert(src.getStandardDeviation()));
		jo.addProperty("minNano", convert(src.getMin()));
		jo.addProperty("maxNano", convert(src.getMax()));
		jo.addProperty("varianceNano", convert(src.getVariance()));
		jo.addProperty("sumNano", convert(src.getSum()));
		jo.addProperty("90percentile", convert(src.getPercentile(90)));
		jo.addProperty("95percentile", convert(src.getPercentile(95)));
		jo.addProperty("99percentile", convert(src.getPercentile(99)));
		// getN returns a long, which is widened to double so it goes through the same formatting
		// as the other values.
		jo.addProperty("invocations", convert(src.getN()));
		
		return jo;
	}

	
	NumberFormat f = NumberFormat.getInstance();
	private String convert(final double d) {
		f.setGroupingUsed(false);
		return f.format(d);
	}
}

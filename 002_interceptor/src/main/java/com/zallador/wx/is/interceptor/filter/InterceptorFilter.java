/*
 * Holds a list of JEXL expression strings and reports whether any of them evaluates to true
 * against a webMethods IData pipeline. Filters come in through the constructor, the setters or
 * addFilter. hasMatch compiles each one with the shared engine from FilterUtil and exposes the
 * pipeline, wrapped in SuperIDataMap, under the variable name pipeline.
 */
package com.zallador.wx.is.interceptor.filter;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

/**
 * Wrapper for Filter List. Can operate the hasMatch method on a list of JexlExpressions.
 */
public class InterceptorFilter {

	/**
	 * Starts as a mutable ArrayList. The list-taking constructor and setFilterList store the
	 * caller's list reference, so later addFilter calls write into that same list.
	 */
	List<String> filterList = new ArrayList<>();
	
	private final static String PIPELINE_NAME = "pipeline";

	public InterceptorFilter() {
	}

	public InterceptorFilter(final List<String> list) {
		filterList = list;
	}
	
	public List<String> getFilterList() {
		return filterList;
	}

	public boolean hasMatch(final IData pipeline) {

		if(pipeline == null){
			return false;
		}
		
		// Expressions are compiled and evaluated in list order, and the first true result returns
		// at once. A false or non-Boolean result moves on to the next filter. A JexlException from
		// creating or evaluating a filter is logged, and only that filter is skipped.
		for (String filter : filterList) {
			JexlExpression jexlExpression;
			try {
				jexlExpression = FilterUtil.getJexlEngine().createExpression(filter);
				JexlContext jc = new MapContext();
				jc.set(PIPELINE_NAME, new SuperIDataMap(pipeline));
				final Object resultObject = jexlExpression.evaluate(jc);
				
				if (resultObject instanceof Boolean) {
					if ((Boolean) resultObject) {
						FilterUtil.getFilterLogger().trace("Found matching filter for pipeline. Filterexpression (without surrounding quotes): \"" + filter + "\"");
						return true;
					}
				}
				
			} catch (JexlException e) {
				FilterUtil.getFilterLogger().error("Could not create Filter Expression for filter statement (without surrounding quotes): \"" + filter + "\": " + e);		
			}
		}
		FilterUtil.getFilterLogger().debug("Did not find matching filter for pipeline.");		
		return false;
	}

	public void addFilter(final String filter) {
		// Null and empty strings are ignored, so they never reach the JEXL engine.
		if (filter != null && !"".equals(filter)) {
			filterList.add(filter);
		}
	}

	public void addFilterList(final List<String> filterList) {
		this.filterList.addAll(filterList);
	}

	public void setFilterList(final List<String> filterList) {
		this.filterList = filterList;
	}

	public boolean hasFilter() {
		return !this.filterList.isEmpty();
	}

	@Override
	public String toString() {
		String s = "Filters: ";
		for (String filter : filterList) {
			s += filter + ", ";
		}
		// Cuts the final two characters, the trailing comma and space. With an empty list this
		// leaves "Filters" without the colon and space.
		return s.substring(0, s.length() - 2);
	}

}

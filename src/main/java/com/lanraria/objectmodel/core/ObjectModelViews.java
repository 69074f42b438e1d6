/*
 * Tracks the view IDs owned by one object model; duplicates collapse, and getAll returns a copy so
 * callers may add or remove IDs while iterating.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectModelViews {
	
	Set<Integer> views = new HashSet<Integer>();
	
	@Inject
	public ObjectModelViews() {
	}
	
	public void add(int view) {
		views.add(view);
	}
	
	public void remove(int view) {
		views.remove(view);
	}
	
	public Iterable<Integer> getAll() {
		List<Integer> result = new ArrayList<Integer>(views.size());
		result.addAll(views);
		return result;
	}
}

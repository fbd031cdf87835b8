/*
 * Gives lazily available list and keyed map storage for associated objects.
 */
package com.evdarix.ml451.core.additions.object;

import java.util.List;
import java.util.Map;

public interface RelatedObjectsHolder {
	List<Object> getRelatedObjectsList();
	Map<String, Object> getRelatedObjectsMap();
}

/*
 * Holds one mutable Object reference in a public field, either left null or set by the
 * constructor.
 */
package com.evdarix.ml451.core.additions;

public class ValueHolder {

	public Object value;

	public ValueHolder() {

	}

	public ValueHolder(Object object) {
		this.value = object;
	}


}

/*
 * Frees held resources; the result reports whether this call did the release.
 */
package com.evdarix.ml451.core.additions.object;

public interface Releasable {
	boolean release();
}

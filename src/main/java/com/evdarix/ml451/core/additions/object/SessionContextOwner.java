/*
 * Registers callbacks that run within session contexts, holds the resulting contexts in a set, and
 * removes them one at a time or all together.
 */
package com.evdarix.ml451.core.additions.object;

import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;

import java.util.HashSet;

public interface SessionContextOwner {
	HashSet<SessionContext> getContextList();
	SessionContext addReactiveCallback(final SessionContext.SessionContextRunCallback callback, final Session session);
	void removeReactiveContext(SessionContext context);
	void removeAllReactiveContextes();
}

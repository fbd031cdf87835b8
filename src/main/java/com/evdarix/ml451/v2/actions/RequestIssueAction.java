/*
 * Exposes the legacy RequestIssueSessionAction to the v2 layer through LegacyActionAdapter;
 * createLegacyAction builds a new one on every call.
 */
package com.evdarix.ml451.v2.actions;

import com.evdarix.ml451.core.dashboard.session.actions.RequestIssueSessionAction;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.v2.core.actions.base.LegacyActionAdapter;

public class RequestIssueAction extends LegacyActionAdapter {

  @Override
  protected SessionAction createLegacyAction() {
    return new RequestIssueSessionAction();
  }
}

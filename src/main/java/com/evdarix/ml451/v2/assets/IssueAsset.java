/*
 * Exposes the legacy IssueSessionAsset to the v2 layer through LegacyAssetAdapter;
 * createLegacyAsset builds a new one on every call.
 */
package com.evdarix.ml451.v2.assets;

import com.evdarix.ml451.core.dashboard.session.assets.IssueSessionAsset;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.v2.core.assets.base.LegacyAssetAdapter;

public class IssueAsset extends LegacyAssetAdapter {

  @Override
  protected SessionAsset createLegacyAsset() {
    return new IssueSessionAsset();
  }

}

/*
 * Single-method contract returning an Asset; the interface fixes no argument count or types.
 */
package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Asset;

public interface AssetGenerator {
    Asset getAsset(Object... args);
}

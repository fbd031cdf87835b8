/*
 * Adds nothing to SessionAsset and inherits all of its behaviour.
 */
package com.evdarix.ml451.core.session.assets;

import com.evdarix.ml451.core.session.SessionAsset;

public class PDFSessionAsset extends SessionAsset {
}

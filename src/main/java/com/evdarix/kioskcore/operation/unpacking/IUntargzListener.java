/*
 * Receives extraction progress as entries done so far and total entries.
 */
package com.evdarix.kioskcore.operation.unpacking;

public interface IUntargzListener {
    void onUntargzProgress(long current, long max);
}

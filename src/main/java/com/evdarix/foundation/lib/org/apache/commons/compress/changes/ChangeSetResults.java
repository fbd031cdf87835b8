/*
 * Records the entry names a change set deleted, copied over from the input stream, or added from
 * its own changes, each kind in its own list. Package-level methods append to the lists, and
 * public getters expose them.
 */
package com.evdarix.foundation.lib.org.apache.commons.compress.changes;

import java.util.ArrayList;
import java.util.List;

public class ChangeSetResults {
    private final List addedFromChangeSet = new ArrayList();
    private final List addedFromStream = new ArrayList();
    private final List deleted = new ArrayList();

    void deleted(String input) {
        this.deleted.add(input);
    }

    void addedFromStream(String input) {
        this.addedFromStream.add(input);
    }

    void addedFromChangeSet(String input) {
        this.addedFromChangeSet.add(input);
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and can change its
     * contents.
     */
    public List getAddedFromChangeSet() {
        return this.addedFromChangeSet;
    }

    public List getAddedFromStream() {
        return this.addedFromStream;
    }

    public List getDeleted() {
        return this.deleted;
    }

    /**
     * Checks both added lists with equals, scanning each in turn; deletions are not consulted.
     */
    boolean hasBeenAdded(String filename) {
        if (this.addedFromChangeSet.contains(filename) || this.addedFromStream.contains(filename)) {
            return true;
        }
        return false;
    }
}

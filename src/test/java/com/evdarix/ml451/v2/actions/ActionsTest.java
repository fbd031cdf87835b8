/*
 * Checks three account and issue actions end to end. Each test builds one action with create from
 * instruction pairs made by to, then reads the outcome in one of three places: the value await
 * returns for a published path, the shared Library singleton, or the text sentToScript returns.
 * ScriptHost.start and ScriptHost.stop bracket every test. The Library is process-wide, so
 * requestIssue and removeIssue first clear or add the issue they touch.
 */
package com.evdarix.ml451.v2.actions;

import static com.evdarix.ml451.v2.ScriptHost.await;
import static com.evdarix.ml451.v2.ScriptHost.callback;
import static com.evdarix.ml451.v2.ScriptHost.catalogIssue;
import static com.evdarix.ml451.v2.ScriptHost.create;
import static com.evdarix.ml451.v2.ScriptHost.sentToScript;
import static com.evdarix.ml451.v2.ScriptHost.to;
import static com.evdarix.ml451.v2.ScriptHost.waitFor;
import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.ScriptHost;
import com.evdarix.ml451.v2.core.actions.base.LegacyActionAdapter;
import com.evdarix.ml451.v2.core.constants.ActionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The account and issue actions, created and started by instructions sent through the bridge's
 * JavaScript interface, with the kiosk server stand-in behind the legacy session actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Before
    public void start() throws Exception {
        ScriptHost.start();
    }

    @After
    public void stop() {
        ScriptHost.stop();
    }

    @Test
    public void authenticate() throws Exception {
        // The account name "main" and the observe prefix "typed" are expected to combine into the
        // published path, so the login shows up at typed.main.login. START_OBJECT comes last,
        // after every parameter is set.
        create(ActionType.AUTHENTICATE, to(SET_RAW_PARAM, "account", "main"), to(SET_RAW_PARAM, "login", "bob"),
                to(SET_RAW_PARAM, "password", "bob-pw"), to(SET_RAW_PARAM, "database", ""), to(SET_RAW_PARAM, "observe", "typed"), to(START_OBJECT));
        assertEquals("bob", await("typed.main.login"));
        assertEquals("bob-pw", await("typed.main.password"));
    }

    @Test
    public void requestIssue() throws Exception {
        Map<String, Object> issue = catalogIssue("i-101");
        // Removes any i-101 left in the shared Library by an earlier test, so the lookup after the
        // request sees the issue this request added.
        if (Library.getInstance().getIssueForMID("i-101") != null) {
            Library.getInstance().removeIssue(Library.getInstance().getIssueForMID("i-101"));
        }
        // Callback ids 8 and 9 are chosen by the test. callback(request, 8) is the text expected
        // in sentToScript when the success callback fires, and 9 is the error one.
        int request = create(ActionType.REQUEST_ISSUE, to(ADD_ON_SUCCESS_CALLBACK, 8), to(ADD_ON_ERROR_CALLBACK, 9),
                to(SET_RAW_PARAM, "issue", issue), to(START_OBJECT));
        // Waits for either callback so that a failing request also ends the wait; the assertions
        // below then tell which one came.
        waitFor(() -> sentToScript().contains(callback(request, 8)) || sentToScript().contains(callback(request, 9)));
        LibraryIssue requested = Library.getInstance().getIssueForMID("i-101");
        assertEquals(LibraryIssue.ContentStatus.Available, requested.getContentStatus());
        // Passing sentToScript() as the message shows everything sent to the script if the success
        // callback is missing.
        assertTrue(sentToScript(), sentToScript().contains(callback(request, 8)));
    }

    @Test
    public void removeIssue() throws Exception {
        Map<String, Object> issue = catalogIssue("i-102");
        // The issue is put into the Library first, so the removal has something to remove and the
        // null check below means something.
        Library.getInstance().addIssue(new LibraryIssue(issue));
        int remove = create(ActionType.REMOVE_ISSUE, to(SET_RAW_PARAM, "issue", issue), to(START_OBJECT));
        // No wait comes before this check, so the test expects the removal to be done by the time
        // create returns.
        assertNull(Library.getInstance().getIssueForMID("i-102"));
        // Bridge.getInstance().get(remove) looks up the created object by the id create returned.
        // The cast expects REMOVE_ISSUE to be served by a LegacyActionAdapter on the remove_issue
        // channel.
        assertEquals("remove_issue", ((LegacyActionAdapter) Bridge.getInstance().get(remove)).getLegacyChannel());
    }
}

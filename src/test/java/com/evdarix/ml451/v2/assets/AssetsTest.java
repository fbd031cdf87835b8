/*
 * Checks four asset types. Each test creates an asset named by ASSET_SET_TARGET and reads what it
 * publishes with await, by a path that starts with that name, for instance shop.all. account also
 * drives the asset afterwards with send and i, which address instructions at an id, and reads the
 * resulting callback from sentToScript. The Library is shared, so library removes its issue in
 * finally whether or not its assertions pass.
 */
package com.evdarix.ml451.v2.assets;

import static com.evdarix.ml451.v2.ScriptHost.await;
import static com.evdarix.ml451.v2.ScriptHost.callback;
import static com.evdarix.ml451.v2.ScriptHost.catalogIssue;
import static com.evdarix.ml451.v2.ScriptHost.create;
import static com.evdarix.ml451.v2.ScriptHost.i;
import static com.evdarix.ml451.v2.ScriptHost.send;
import static com.evdarix.ml451.v2.ScriptHost.sentToScript;
import static com.evdarix.ml451.v2.ScriptHost.to;
import static com.evdarix.ml451.v2.ScriptHost.waitFor;
import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.v2.ScriptHost;
import com.evdarix.ml451.v2.core.constants.AssetType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * One asset type each, created and started by instructions sent through the bridge's JavaScript
 * interface, publishing under its target in the "widgets" session from the kiosk server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    @Before
    public void start() throws Exception {
        ScriptHost.start();
    }

    @After
    public void stop() {
        ScriptHost.stop();
    }

    @Test
    public void account() throws Exception {
        // observe names the session key the account follows, and the next send sets that same key
        // "login".
        int account = create(AssetType.ACCOUNT, to(ASSET_SET_TARGET, "member"), to(SET_RAW_PARAM, "observe", "login"), to(START_OBJECT));
        // The session value is a map keyed by account name, so "main" becomes the middle segment
        // of member.main.login. Session instructions are sent to id 0, not to the account's id.
        send(i(SET_SESSION_VALUE, 0, "login", Maps.asMap("main", Maps.asMap("login", "alice", "password", "alice-pw", "database", ""))));
        // The value is compared with BigDecimal.ONE, so authenticated must be published as a
        // BigDecimal equal to 1; an Integer or Boolean would fail assertEquals.
        assertEquals(BigDecimal.ONE, await("member.main.authenticated"));
        assertEquals("alice", await("member.main.login"));
        // A session context on a nested key: "member.<field>.login" reads "member.main.login".
        send(i(SET_SESSION_VALUE, 0, "field", "main"), i(RUN_SESSION_CONTEXT, account, "member.<field>.login", 5, -1));
        // Waits until callback 5 appears before checking what it was called with.
        waitFor(() -> sentToScript().contains(callback(account, 5)));
        // The expected text is the callback followed by an opening bracket and "alice", so the
        // first argument must be the resolved login.
        assertTrue(sentToScript(), sentToScript().contains(callback(account, 5) + "[\"alice\""));
    }

    @Test
    public void catalog() throws Exception {
        create(AssetType.CATALOG, to(ASSET_SET_TARGET, "shop"), to(START_OBJECT));
        List<Map<String, Object>> issues = (List<Map<String, Object>>) await("shop.all");
        assertEquals(3, issues.size());
        assertEquals("i-101", issues.get(0).get("mid"));
    }

    @Test
    public void issue() throws Exception {
        Map<String, Object> issue = catalogIssue("i-102");
        create(AssetType.ISSUE, to(ASSET_SET_TARGET, "one"), to(SET_RAW_PARAM, "issue", issue), to(START_OBJECT));
        assertEquals("none", await("one.status"));
        // String.valueOf turns a missing cover into "null", so an absent value fails the assertion
        // instead of throwing.
        assertTrue(String.valueOf(await("one.cover.ld")).endsWith("/thumbnail/issue/i-102/front/catalog-cover.jpeg"));
    }

    @Test
    public void library() throws Exception {
        // A map holding only a mid is enough to list the issue. addIssue returns the stored issue,
        // which the finally block removes so that later tests do not see it.
        LibraryIssue issue = Library.getInstance().addIssue(new LibraryIssue(Maps.asMap("mid", "i-shelved")));
        try {
            create(AssetType.LIBRARY, to(ASSET_SET_TARGET, "shelf"), to(START_OBJECT));
            List<Map<String, Object>> issues = (List<Map<String, Object>>) await("shelf.all");
            assertNotNull(issues);
            // Matching against toString passes wherever i-shelved appears in the list, whatever
            // the shape of each entry.
            assertTrue(issues.toString(), issues.toString().contains("i-shelved"));
        } finally {
            Library.getInstance().removeIssue(issue);
        }
    }
}

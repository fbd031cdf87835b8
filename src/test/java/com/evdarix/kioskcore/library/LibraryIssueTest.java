/*
 * Each test gets an activity from KioskServerContext.init, adds an issue to the Library singleton
 * and drives its download, then checks the issue's content status and the files on disk. add
 * builds the issue from the first entry of an IssueRetrieveOperation result. download starts the
 * download with a callback and runs the main looper until that callback has filled the outcome
 * map.
 */
package com.evdarix.kioskcore.library;

import static com.evdarix.kioskcore.operation.KioskServerContext.runMainLooperUntil;
import static com.evdarix.kioskcore.operation.KioskServerContext.succeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.KioskServerContext;
import com.evdarix.kioskcore.operation.issue.IssueRetrieveOperation;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.kioskcore.utils.Maps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloading an issue into the library from the kiosk server stand-in: ticket, download, unpack,
 * post-install.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class LibraryIssueTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = KioskServerContext.init();
    }

    /** The issue as the server describes it, added to the library. */
    private LibraryIssue add(String mid) throws InterruptedException {
        IssueRetrieveOperation retrieve = new IssueRetrieveOperation(mActivity);
        retrieve.setIssueMID(mid);
        // The retrieve result holds a list under "value"; its first entry describes the issue, and
        // the issue returned by addIssue is the one the tests use.
        return Library.getInstance().addIssue(new LibraryIssue(((List<Map<String, Object>>) succeed(retrieve).get("value")).get(0)));
    }

    /** The issue added to the library, then its download's outcome. */
    private Map<String, Object> download(String mid, LibraryIssue[] added) throws InterruptedException {
        // The array carries the added issue back, so the caller can check its state after the
        // download.
        added[0] = add(mid);
        return download(added[0]);
    }

    /** The outcome of the issue's download. */
    private static Map<String, Object> download(LibraryIssue issue) throws InterruptedException {
        // Gets one entry, under "success" or "error", from whichever callback runs.
        final Map<String, Object> outcome = new HashMap<>();
        issue.startDownload(null, new LibraryIssue.IssueDownloadCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                outcome.put("success", result);
            }

            @Override
            public void onError(Map<String, Object> error) {
                outcome.put("error", error);
            }
        });
        runMainLooperUntil(() -> !outcome.isEmpty());
        return outcome;
    }

    @Test
    public void freeIssueIsDownloadedUntilAvailable() throws Exception {
        // Without arguments, as a paused download is resumed, it downloads with the issue's format.
        LibraryIssue[] issue = { add("i-101") };
        issue[0].startDownload();
        // Waits for the download operation to be cleared as well as for the status, so the checks
        // below see the finished state.
        runMainLooperUntil(() -> issue[0].getContentStatus() == LibraryIssue.ContentStatus.Available && issue[0].getDownloadOperation() == null);
        assertEquals(LibraryIssue.ContentStatus.Available, issue[0].getContentStatus());
        assertEquals("iosv3", issue[0].getReleaseFormat());
        assertTrue(new File(issue[0].getProductPath(), "content/hd/BM.pdf").isFile());
        assertEquals(2, new IssueMaterial(issue[0].getProduct()).getNumberOfPages());
        // After the unpack, no ".complete" file is left beside the content path.
        assertFalse(new File(issue[0].getContentPath() + ".complete").exists());
    }

    @Test
    public void issueWithoutARightGetsNoTicket() throws Exception {
        LibraryIssue[] issue = new LibraryIssue[1];
        Map<String, Object> outcome = download("i-103", issue);
        assertEquals("No right to this issue.", ((Map<String, Object>) outcome.get("error")).get("message"));
        // The download fails before anything is written: the status returns to Paused and the
        // content path does not exist.
        assertEquals(LibraryIssue.ContentStatus.Paused, issue[0].getContentStatus());
        assertFalse(new File(issue[0].getContentPath()).exists());
    }

    @Test
    public void issueWithoutAReleaseInTheAcceptedFormatsIsPaused() throws Exception {
        // Only a format that no release has is accepted, so the release lookup finds nothing.
        KioskCoreContext.defaultContext().setReleaseFormat(Lists.asList("no-such-format"));
        // The issue is built from its mid alone, without a retrieve.
        LibraryIssue issue = Library.getInstance().addIssue(new LibraryIssue(Maps.asMap("mid", "i-101")));
        Map<String, Object> outcome = download(issue);
        assertEquals("No release available.", ((Map<String, Object>) outcome.get("error")).get("message"));
        assertEquals(LibraryIssue.ContentStatus.Paused, issue.getContentStatus());
    }
}

/*
 * Checks that a download paused partway resumes to a whole file. A local HttpServer on a free
 * loopback port serves a 200 000-byte random body at /issue. Its first answer writes half, then
 * blocks on a latch, and later answers send the whole body. The test starts DownloadOperation and
 * waits until the .tmp file holds exactly half. It cancels and expects one "Download paused"
 * failure, releases the latch, and starts the same operation again. It then checks the final
 * file's bytes, that the .tmp file is gone and the last progress report.
 */
package com.evdarix.kioskcore.operation.download;

import static com.evdarix.kioskcore.operation.KioskServerContext.runMainLooperUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.TaskManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadOperationTest {

    /**
     * The body length in bytes; HALF (100 000) is where the first answer stops until released.
     */
    private static final int SIZE = 200_000;
    private static final int HALF = SIZE / 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer mServer;
    /**
     * The latch the first answer waits on. The test counts it down once the pause is seen, and
     * stopServer counts it down again so a handler still waiting ends; counting down at zero has
     * no effect.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);

    @After
    public void stopServer() {
        // Released before the stop, so a handler still blocked in await stops waiting instead of
        // holding its thread for up to 10 s.
        mRelease.countDown();
        mServer.stop(0);
    }

    /** The first answer stops after half the body until released; later ones send it whole. */
    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server
        // local; a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each exchange gets a pool thread, so the second request is served while the first
        // handler may still be blocked in await.
        mServer.setExecutor(Executors.newCachedThreadPool());
        // A one-element array, so the handler lambda can change the request count; only the
        // request that finds 0 is the first.
        final int[] requests = {0};
        mServer.createContext("/issue", exchange -> {
            boolean first = requests[0]++ == 0;
            // The full length is announced even on the paused answer, so the client sees a
            // transfer still in progress rather than a finished one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, HALF);
                out.flush();
                if (first) {
                    // Waits at most 10 s. By the time the test releases it the download is
                    // cancelled, so writing the rest may fail; that IOException is caught below.
                    mRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(body, HALF, SIZE - HALF);
            } catch (InterruptedException | java.io.IOException e) {
                // the paused client has gone
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/issue";
    }

    @Test
    public void downloadsAfterAPauseAndAStartAgain() throws Exception {
        byte[] body = new byte[SIZE];
        // Seed 7 gives the same bytes on every run, and the final file is compared against them.
        new Random(7).nextBytes(body);
        String url = serve(body);
        TaskManager.init();
        String destination = new File(folder.getRoot(), "issue1.complete").getPath();
        // The operation writes here first; the test watches its length to find the pause and
        // expects it gone once the file is complete.
        File tmp = new File(destination + ".tmp");
        final List<Object> results = new ArrayList<>();
        // Index 0 is the latest progress value and index 1 the latest total.
        final long[] lastProgress = {0, 0};

        DownloadOperation operation = new DownloadOperation(RuntimeEnvironment.getApplication(),
                new DefaultOperation.OperationCallback() {
                    public void onOperationSuccess(DefaultOperation op, Map<String, Object> data) {
                        results.add(data.get("path"));
                    }

                    public void onOperationFailed(DefaultOperation op, Map<String, Object> error) {
                        results.add(error.get("message"));
                    }

                    public void onOperationProgress(DefaultOperation op, long progress, long total) {
                        lastProgress[0] = progress;
                        lastProgress[1] = total;
                    }
                });
        operation.setDownloadURL(url);
        operation.setDestinationPath(destination);
        operation.start();

        // Exactly HALF bytes means the operation has written all the first answer sent before
        // blocking.
        runMainLooperUntil(() -> tmp.length() == HALF);
        assertEquals(HALF, tmp.length());
        // The cancel is reported through onOperationFailed, with the message asserted below.
        operation.cancel();
        runMainLooperUntil(() -> !results.isEmpty());
        assertEquals(List.of("Download paused"), results);
        mRelease.countDown();

        // The same operation object is started again; this request counts as the second, so the
        // server sends the whole body at once.
        operation.start();
        runMainLooperUntil(() -> results.size() > 1);
        assertEquals(List.of("Download paused", destination), results);
        assertArrayEquals(body, Files.readAllBytes(new File(destination).toPath()));
        assertFalse(tmp.exists());
        // After the run, the latest report has both progress and total at 200 000.
        assertEquals(SIZE, lastProgress[0]);
        assertEquals(SIZE, lastProgress[1]);
    }
}

/*
 * Tests Untargzipper.inflate on tar.gz archives built in memory. The first test checks the
 * extracted files, the skipping of __MACOSX and .DS_Store entries, and the progress reports. The
 * second checks that an entry whose name climbs out of the destination raises IOException and
 * leaves no file beside it.
 */
package com.evdarix.kioskcore.operation.unpacking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UntargzipperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Arguments alternate name and content. A name ending in "/" becomes a directory entry with
     * size 0 and no data, as with ("p/", ""). Closing the tar stream in the try also finishes the
     * gzip stream, so the bytes returned form a complete archive.
     */
    private static byte[] targz(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] content = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                // The size must equal the bytes written, or Commons Compress throws when the entry
                // is closed.
                entry.setSize(entry.isDirectory() ? 0 : content.length);
                tar.putArchiveEntry(entry);
                if (!entry.isDirectory()) {
                    tar.write(content);
                }
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void inflatesAnIssueArchiveAndReportsProgress() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Five entries: manifest.xml, the directory p/, p/material.xml, a __MACOSX copy and a
        // .DS_Store file, the last two expected to be skipped.
        byte[] archive = targz("manifest.xml", "<manifest/>", "p/", "", "p/material.xml", "<material/>",
                "__MACOSX/p/._material.xml", "junk", "p/.DS_Store", "junk");
        File destination = new File(folder.getRoot(), "issue1");
        final List<String> progress = new ArrayList<>();

        Untargzipper.inflate(activity, new ByteArrayInputStream(archive), destination.getPath(),
                (current, total) -> progress.add(current + "/" + total), new ByteArrayInputStream(archive));

        assertArrayEquals("<material/>".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(destination, "p/material.xml").toPath()));
        assertTrue(new File(destination, "manifest.xml").isFile());
        assertFalse(new File(destination, "__MACOSX").exists());
        assertFalse(new File(destination, "p/.DS_Store").exists());
        // Four reports with a total of 3: one at 0 and one per counted entry, three of the five
        // after the two skipped ones.
        assertEquals(List.of("0/3", "1/3", "2/3", "3/3"), progress);
    }

    @Test
    public void refusesAnEntryOutsideTheDestination() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File destination = new File(folder.getRoot(), "issue2");
        try {
            // "../evil.txt" resolves beside the destination, in the temporary folder itself.
            Untargzipper.inflate(activity, new ByteArrayInputStream(targz("../evil.txt", "x")), destination.getPath());
            fail("an entry outside the destination was written");
        } catch (IOException expected) {
            // The IOException alone is not enough: the file must also not have been written in the
            // parent folder.
            assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        }
    }
}

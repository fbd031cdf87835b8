package com.evdarix.foundation.lib.org.apache.commons.compress.archivers.jar;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.security.cert.Certificate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Extension that provides access to the manifest attributes
 * and certificates of the entry.
 */
public class JarArchiveEntry extends ZipArchiveEntry implements ArchiveEntry {

    private Attributes manifestAttributes = null;
    private Certificate[] certificates = null;

    /**
     * create a new entry with the same name as the given entry.
     *
     * @param entry entry to create the entry from.
     * @throws ZipException if the extra fields could not be read
     */
    public JarArchiveEntry(final ZipArchiveEntry entry)
        throws ZipException {
        super(entry);
    }

    /**
     * create a new entry with the given name.
     *
     * @param name name of the entry
     */
    public JarArchiveEntry(final String name) {
        super(name);
    }

    /**
     * create a new entry with the same name, comment, extra fields etc.
     * as the given ZipEntry.
     *
     * @param entry entry to create the entry from.
     * @throws ZipException if the extra fields could not be read
     */
    public JarArchiveEntry(final JarEntry entry) throws ZipException {
        // The cast selects the superclass constructor that takes a ZipEntry, so the name, comment
        // and extra fields are copied.
        super((ZipEntry) entry);
    }

    /**
     * create a new entry with the same name, comment, extra fields etc.
     * as the given ZipEntry.
     *
     * @param entry entry to create the entry from.
     * @throws ZipException if the extra fields could not be read
     */
    public JarArchiveEntry(final ZipEntry entry) throws ZipException {
        super(entry);
    }

    /**
     * Return the JAR manifest attributes of this entry.
     * @return manifest attributes or null if there are none
     */
    public Attributes getManifestAttributes() {
        // Returned as held, not copied, unlike the certificates.
        return manifestAttributes;
    }

    /**
     * Return the code signing certificates for this entry or null if there are none.
     * @return certificates or null
     */
    public Certificate[] getCertificates() {
        // Returns a copy of the array so callers cannot replace the entries held here. The
        // Certificate objects themselves are shared. Null stays null rather than becoming an empty
        // array.
        Certificate[] certificates = null;

        if (this.certificates != null) {
            certificates = new Certificate[this.certificates.length];
            System.arraycopy(this.certificates, 0, certificates, 0, certificates.length);
        }
        return certificates;
    }
}

/*
 * Empty abstract base that compressor output streams extend instead of OutputStream.
 */
package com.evdarix.foundation.lib.org.apache.commons.compress.compressors;

import java.io.OutputStream;

public abstract class CompressorOutputStream extends OutputStream {
}

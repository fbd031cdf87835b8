/*
 * Package-private numeric limits and symbol values shared by the BZip2 code, as implicitly static
 * final interface fields.
 */
package com.evdarix.foundation.lib.org.apache.commons.compress.compressors.bzip2;

interface BZip2Constants {
    int BASEBLOCKSIZE = 100000;
    int G_SIZE = 50;
    int MAX_ALPHA_SIZE = 258;
    int MAX_CODE_LEN = 23;
    int MAX_SELECTORS = 18002;
    int NUM_OVERSHOOT_BYTES = 20;
    int N_GROUPS = 6;
    int N_ITERS = 4;
    int RUNA = 0;
    int RUNB = 1;
}

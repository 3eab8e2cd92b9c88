/*
 * Reads a whole stream as UTF-8 text; the finally block closes it even when reading throws.
 */
package com.jalvedex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    public static String stringFromStream(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}

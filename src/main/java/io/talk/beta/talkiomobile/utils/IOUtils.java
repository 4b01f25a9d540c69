/*
 * Stream helper that reads an InputStream to its end into one byte array.
 */
package io.talk.beta.talkiomobile.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4 * 1024];
        int read;
        // Reads up to 4 KiB at a time until read returns -1; the stream is left open for the
        // caller to close.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}

/*
 * Reads a whole input stream into a UTF-8 string. readBytes copies the stream into an in-memory
 * buffer in 1024-byte chunks until read returns -1, and readString decodes those bytes. A null
 * stream is skipped, so the result is empty.
 */
package com.fyber.fairbid.internal.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    @NonNull
    private static byte[] readBytes(@Nullable InputStream inputStream) throws IOException {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

        if (inputStream != null) {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            // A read may return fewer than 1024 bytes, so only len bytes are written and a short
            // final chunk adds no stale data.
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                arrayOutputStream.write(buffer, 0, len);
            }
        }

        arrayOutputStream.close();

        return arrayOutputStream.toByteArray();
    }

    @NonNull
    public static String readString(@Nullable InputStream inputStream) throws IOException {
        return new String(readBytes(inputStream), "UTF-8");
    }
}

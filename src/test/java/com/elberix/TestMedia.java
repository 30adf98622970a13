/*
 * Writes small media files to disk so tests can serve or open real content. One helper builds a
 * WAV byte by byte behind a 44-byte header, and the other builds a minimal PDF whose page objects
 * carry the requested media boxes. Both create missing parent folders and return the file they
 * were given.
 */
package com.elberix;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Small real media for the tests: silent 8 kHz 8-bit mono WAV files, and PDFs of empty pages. */
public class TestMedia {

    public static File wav(File file, int millis) throws IOException {
        // At 8000 one-byte samples a second this is eight bytes per millisecond, so 1500 ms gives
        // 12000 data bytes.
        int data = millis * 8;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: chunk size of 36 plus the data length, PCM format 1, one
        // channel, 8000 Hz, byte rate 8000, block align 1, 8 bits per sample, then the data
        // length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** A PDF whose pages have these sizes in points, {width, height} each. */
    public static File pdf(File file, int[]... pages) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [");
        // Objects 1 and 2 are the catalog and the page tree, so pages are numbered from 3; two
        // pages give Kids [3 0 R 4 0 R ].
        for (int i = 0; i < pages.length; i++) pdf.append(i + 3).append(" 0 R ");
        pdf.append("] /Count ").append(pages.length).append(" >> endobj\n");
        for (int i = 0; i < pages.length; i++) {
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(pages[i][0]).append(' ').append(pages[i][1]).append("] >> endobj\n");
        }
        pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pdf.toString().getBytes());
        return file;
    }
}

package com.elberix;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Small real media for the tests: silent 8 kHz 8-bit mono WAV files. */
public class TestMedia {

    public static File wav(File file, int millis) throws IOException {
        int data = millis * 8;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }
}

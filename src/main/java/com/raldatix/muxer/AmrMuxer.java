/*
 * Writes encoded AMR frames directly to a file after a fixed six-byte header. start opens the file
 * and writes the header, writeSample appends the raw frame bytes, and stop closes the stream.
 */
package com.raldatix.muxer;

import android.media.MediaCodec;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AmrMuxer {

    private String path;
    private FileOutputStream output;
    /**
     * Reused staging buffer for one frame; a frame larger than 1024 bytes makes the copy in
     * writeSample throw.
     */
    private byte[] buffer = new byte[1024];
    private byte[] header = new byte[] {
            0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A
    };


    public AmrMuxer(String outPath) {
        path = outPath;
    }

    public void start() {
        try {
            Log.i("AMRMuxer", "Writing file " + path);
            output = new FileOutputStream(path);
            writeHeader();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public void stop() {
        try {
            if (output != null)
                output.close();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    private void writeHeader() {
        try {
            output.write(header);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public void writeSample(int streamIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        try {
            // The parameter shadows the field, so this.buffer refers to the staging array;
            // streamIndex is ignored.
            buffer.get(this.buffer, 0, bufferInfo.size);
            output.write(this.buffer, 0, bufferInfo.size);
        } catch(IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared as returning RuntimeException so that callers can write throw sneakyThrow(ex)
        // and the compiler treats that branch as ending.
        throw (T) thrown;
    }
}

/*
 * Writes raw PCM bytes into a WAV file through a RandomAccessFile and keeps the 44-byte RIFF
 * header around the audio correct. open either writes a new header with placeholder sizes or, in
 * append mode, reads the current data length back from the existing header and seeks to the end.
 * write appends bytes and adds them to dataLength, and close writes the two size fields from
 * dataLength. Calls must run as open, then any number of writes, then close; the file and
 * dataLength fields carry the state between them.
 */
package com.raldatix.audio.recorder;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavAudioOutput implements AudioOutput {

    /**
     * Number of audio bytes after the header; close writes it into both size fields.
     */
    private int dataLength = 0;
    private String path;
    private RandomAccessFile file;
    private int sampleRate;
    private short bitsPerSample;
    private int channelCount;
    private short channels;

    public WavAudioOutput(int sampleRate, short bitsPerSample, int channelCount, short channels) {
        super();
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channelCount = channelCount;
        this.channels = channels;
    }

    @Override
    public void open(String path, boolean append) {
        this.path = path;
        // Cleared first, so if the file cannot be opened, or its header written or read, it is null
        // and later write and close calls do nothing.
        file = null;

        try {
            file = new RandomAccessFile(this.path, "rw");
            if (append) {
                // Restoring dataLength from the header lets the sizes written at close cover both
                // the old audio and the new audio.
                readDataLength(file);
                file.seek(file.length());
            } else {
                writeHeader(file);
                dataLength = 0;
            }

        } catch (FileNotFoundException e) {
            Log.e("ERROR", "Cant open file: ", e);
        } catch (IOException e) {
            Log.e("ERROR", "Cant write or read the header: ", e);
            try {
                file.close();
            } catch (IOException closeError) {
                Log.e("ERROR", "Cant close file: ", closeError);
            }
            file = null;
        }
    }

    @Override
    public void close() {

        try {
            if (file != null) {
                updateHeaderSizes(file);
                file.close();
                file = null;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        try {
            if (file != null) {
                file.write(buffer, offset, length);
                dataLength += length;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void writeHeader(RandomAccessFile file) throws IOException {
        // write WAV header

        file.setLength(0); // Set file length to 0
        // RandomAccessFile writes big-endian, so each numeric field below is byte-reversed to get
        // WAV's little-endian layout. The header ends up 44 bytes long.
        file.writeBytes("RIFF");
        file.writeInt(0); // Final file size not known yet, write 0
        file.writeBytes("WAVE");
        file.writeBytes("fmt ");
        file.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        file.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        file.writeShort(Short.reverseBytes(channels));
        file.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
        // Example: 44100 Hz, 16 bits and 1 channel give 44100*16*1/8 = 88200 bytes per second.
        file.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * channelCount / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        file.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8))); // Block align, NumberOfChannels*BitsPerSample/8
        file.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
        file.writeBytes("data");
        file.writeInt(0); // Data chunk size not known yet, write 0
    }

    public int readDataLength(RandomAccessFile file) {
        try {
            file.seek(4);
            // The RIFF size at offset 4 holds 36 plus the data size, so subtracting 36 gives the
            // audio byte count; a stored 1036 yields 1000.
            dataLength = Integer.reverseBytes(file.readInt()) - 36;
            return dataLength;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void updateHeaderSizes(RandomAccessFile file) throws IOException {
        // update header

        file.seek(4); // Write total size
        // The RIFF size counts everything after the first 8 bytes: the other 36 header bytes plus
        // the audio.
        file.writeInt(Integer.reverseBytes(36 + dataLength));

        // Offset 40 is the size field that follows the "data" tag, the last 4 bytes of the 44-byte
        // header.
        file.seek(40); // Write size of audio data chunk
        file.writeInt(Integer.reverseBytes(dataLength));

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // This always throws; the declared RuntimeException return type only lets callers write
        // "throw sneakyThrow(e)", so the compiler treats the call site as ending there.
        throw (T) thrown;
    }

}

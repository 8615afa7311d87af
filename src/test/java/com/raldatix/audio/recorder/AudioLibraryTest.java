/*
 * Checks three recording outputs on the JVM under Robolectric: RawAudioRecorder writing WAV from a
 * shadowed AudioRecord, and AmrMuxer and AacMuxer writing frames built by hand. The WAV test feeds
 * a counting byte pattern, so every payload byte can be recomputed from its position, and compares
 * the header against the PCM format the recorder was created with. The muxer tests pin the exact
 * bytes that lead the file and check that the frames follow unchanged. Each test writes into its
 * own TemporaryFolder, and the shadow source is cleared after each test so no stream leaks into
 * the next.
 */
package com.raldatix.audio.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import com.raldatix.muxer.AacMuxer;
import com.raldatix.muxer.AmrMuxer;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** The audio libraries alone, so the app's own Application is left out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioLibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A byte stream the test can recompute: byte i of the input is (i * 7) & 0xff. */
    static byte sample(long i) {
        // The cast keeps the low 8 bits, just as & 0xff would; for example i = 40 gives 280, which
        // is stored as 24.
        return (byte) (i * 7);
    }

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void wavRecordingHoldsTheFedSamplesUnderAValidHeader() throws Exception {
        // One-element arrays let the anonymous source update counters that belong to the test
        // method.
        final long[] fed = {0};
        final int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // For example, a 1024-byte request returns 341 bytes on odd-numbered reads, so the
                // recorder must write only the count returned.
                int n = reads[0]++ % 2 == 0 ? size : size / 3; // every other read comes back short
                for (int i = 0; i < n; i++) data[offset + i] = sample(fed[0]++);
                return n;
            }
        });
        RawAudioRecorder recorder = new RawAudioRecorder("wav", MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 0);
        File file = tmp.newFile("call.wav");
        recorder.start(file.getPath());
        // Nothing fed during start may reach the file; the expected payload begins at this count.
        long primed = fed[0];
        // Drives four reads by hand in place of the periodic callbacks a real AudioRecord would
        // deliver.
        for (int i = 0; i < 4; i++) recorder.onPeriodicNotification(null);
        recorder.stop();

        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Every byte fed between start and stop must appear in the file, so this count is the data
        // chunk size.
        int dataLength = (int) (fed[0] - primed);
        // 44 is the plain PCM WAV header: 12 bytes of RIFF, a 24-byte fmt chunk and the data
        // chunk's 8-byte header.
        assertEquals(44 + dataLength, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4));
        // The RIFF size counts everything after its own 8 bytes: 44 - 8 = 36 header bytes plus the
        // data.
        assertEquals(36 + dataLength, header.getInt(4));
        assertEquals("WAVE", new String(bytes, 8, 4));
        assertEquals(1, header.getShort(22));          // channels
        assertEquals(8000, header.getInt(24));         // sample rate
        assertEquals(16000, header.getInt(28));        // byte rate: 8000 Hz * 2 bytes * 1 channel
        // 2 bytes per sample times 1 channel.
        assertEquals(2, header.getShort(32));          // block align
        assertEquals(16, header.getShort(34));         // bits per sample
        // Offset 40 is the data chunk size, right after the "data" tag at offset 36.
        assertEquals(dataLength, header.getInt(40));
        for (int i = 0; i < dataLength; i++) assertEquals(sample(primed + i), bytes[44 + i]);
    }

    private static MediaCodec.BufferInfo info(int size) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Describes the whole buffer as one sample: offset 0, the given size, time 0 and no flags.
        info.set(0, size, 0, 0);
        return info;
    }

    @Test
    public void amrMuxerWritesTheMagicHeaderThenTheFrames() throws Exception {
        File file = tmp.newFile("call.amr");
        AmrMuxer muxer = new AmrMuxer(file.getPath());
        muxer.start();
        byte[] frame1 = {0x3c, 1, 2, 3};
        byte[] frame2 = {0x3c, 4, 5};
        muxer.writeSample(0, ByteBuffer.wrap(frame1), info(frame1.length));
        muxer.writeSample(0, ByteBuffer.wrap(frame2), info(frame2.length));
        muxer.stop();
        // The six-byte "#!AMR\n" magic comes first, then each frame exactly as passed, with no
        // length prefix or padding between frames.
        assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0x3c, 1, 2, 3, 0x3c, 4, 5},
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aacMuxerPutsAnAdtsHeaderBeforeEachFrame() throws Exception {
        File file = tmp.newFile("call.aac");
        // Only the sample rate, 16000, is checked in the header below.
        AacMuxer muxer = new AacMuxer(file.getPath(), 64, 16000);
        muxer.start();
        byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) 0x55);
        muxer.writeSample(0, ByteBuffer.wrap(frame), info(frame.length));
        muxer.stop();
        byte[] out = Files.readAllBytes(file.toPath());
        // A 7-byte ADTS header without CRC plus the 20-byte frame: 7 + 20 = 27.
        assertEquals(27, out.length);
        assertEquals((byte) 0xFF, out[0]);
        // The 12-bit 0xFFF sync word ends in the high nibble, followed by ID 1, layer 00 and
        // protection-absent 1, giving 0xF9.
        assertEquals((byte) 0xF9, out[1]);
        assertEquals(1, (out[2] >> 6) & 3);             // AAC LC profile - 1
        assertEquals(8, (out[2] >> 2) & 0xF);           // 16000 Hz index
        assertEquals(1, ((out[2] & 1) << 2) | ((out[3] >> 6) & 3)); // mono
        // The 13-bit length is spread over the low 2 bits of byte 3, all of byte 4 and the top 3
        // bits of byte 5, and it counts the header as well as the payload.
        int frameLength = ((out[3] & 3) << 11) | ((out[4] & 0xFF) << 3) | ((out[5] & 0xFF) >> 5);
        assertEquals(27, frameLength);
        // The payload must follow the header byte for byte.
        assertArrayEquals(frame, Arrays.copyOfRange(out, 7, 27));
    }
}

/*
 * Plays an audio file by decoding it with MediaCodec and streaming 16-bit PCM into an AudioTrack,
 * optionally scaled by a VolumeScaler. The order of calls is setDataSource, then prepare, then
 * start; start launches run on a new thread. That thread feeds extractor samples to the decoder
 * and drains decoded output into the track through AudioOutput. The volatile running and paused
 * flags are shared with callers, stop waits for the thread, and release frees the extractor,
 * decoder and track.
 */
package com.raldatix.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.util.Log;

import com.raldatix.gain.VolumeScaler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class CustomPlayer implements AudioPlayer, Runnable {

  private String dataSource;

  private AudioOutput output;
  private MediaExtractor extractor;
  private MediaCodec decoder;
  private MediaFormat format;
  private AudioTrack audioTrack;

  private Thread thread;

  private int duration = -1;
  private int streamType = AudioManager.STREAM_MUSIC;

  private volatile boolean running;
  private volatile boolean paused;

  /**
   * MediaCodec dequeue timeouts are given in microseconds, so each dequeue waits at most this long
   * per loop pass.
   */
  private final long timeout = 120 * 1000; // 120ms

  /**
   * Holds the time of the last sample queued to the decoder, not of the audio being heard;
   * getCurrentPosition reports it in milliseconds.
   */
  private long presentationTimeUs;
  private OnCompletionListener completionListener;
  private ByteBuffer[] inputBuffers;
  private ByteBuffer[] outputBuffers;

  private VolumeScaler volumeScaler;

  @Override
  public boolean supportsGain() { return true; }

  @Override
  public void setOnCompletionListener(OnCompletionListener listener) {
    synchronized (this) {
      completionListener = listener;
    }
  }

  @Override
  public void setGain(int value) {
    // Values below 1 remove scaling; for example, setGain(6) builds a 16-bit scaler whose factor
    // is about 1.997.
    if (value < 1)
      volumeScaler = null;
    else
      volumeScaler = new VolumeScaler(value, 16);
  }

  /**
   * Must follow setDataSource. Returns false if no track's MIME type starts with audio; otherwise
   * it selects that track so that readSampleData returns only its samples.
   */
  @Override
  public boolean prepare(){
    try {
      extractor = new MediaExtractor();
      extractor.setDataSource(dataSource);

      int numTracks = extractor.getTrackCount();
      for (int i = 0; i < numTracks; i++) {
        MediaFormat curFormat = extractor.getTrackFormat(i);
        String mime = curFormat.getString(MediaFormat.KEY_MIME);
        if (mime.startsWith("audio")) {
          extractor.selectTrack(i);
          format = curFormat;
          decoder = MediaCodec.createDecoderByType(mime);
          decoder.configure(curFormat, null, null, 0);
          decoder.start();
          fetchBuffers();
          return true;
        }
      }
    } catch(IOException ex) {
      throw sneakyThrow(ex);
    }
    return false;
  }

  private void fetchBuffers() {
    // Before API 21, buffers come from arrays fetched here and fetched again when the output
    // buffers change; later levels look them up per index.
    if (android.os.Build.VERSION.SDK_INT < 21) {
      inputBuffers = decoder.getInputBuffers();
      outputBuffers = decoder.getOutputBuffers();
    }
  }

  private ByteBuffer inputBufferFor(MediaCodec decoder, int index) {
    return android.os.Build.VERSION.SDK_INT < 21 ? inputBuffers[index] : decoder.getInputBuffer(index);
  }

  private ByteBuffer outputBufferFor(MediaCodec decoder, int index) {
    return android.os.Build.VERSION.SDK_INT < 21 ? outputBuffers[index] : decoder.getOutputBuffer(index);
  }

  @Override
  public void run() {
    // Requires prepare to have run first, since format and decoder come from it; building
    // AudioOutput creates the AudioTrack and starts it.
    output = new AudioOutput(format);
    boolean completed = false;
    boolean inputDone = false;
    running = true;
    paused = false;
    for(;running;) {
      // While paused, the loop polls every 100 ms without touching the decoder, and interrupts are
      // ignored.
      if (paused) {
        try {
          Thread.sleep(100);
        } catch(InterruptedException ex) { }
        catch (Throwable ex) { }
        continue;
      }
      // Once end of stream has been queued, no more input is requested, but output is still
      // drained until the end-of-stream flag appears.
      int curIdx = inputDone ? -1 : decoder.dequeueInputBuffer(timeout);
      if (curIdx >= 0) {
        ByteBuffer curBuffer = inputBufferFor(decoder, curIdx);
        int chunkSize = extractor.readSampleData(curBuffer, 0);
        if (chunkSize > -1) {
          extractor.getSampleTrackIndex();
          presentationTimeUs = extractor.getSampleTime();
          decoder.queueInputBuffer(curIdx, 0, chunkSize, presentationTimeUs, 0);
          extractor.advance();
        } else {
          // End of input is queued to the decoder; the loop ends once its last output is drained.
          decoder.queueInputBuffer(curIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          inputDone = true;
        }
      }
      // Drains every pass, so output held by the decoder frees its input buffers again.
      if (output.drainOutput()) {
        running = false;
        completed = true;
      }
    }

    // The listener is read once and called on this playback thread, only when end of stream was
    // drained and not after stop; it receives null in place of a MediaPlayer.
    OnCompletionListener listener = completionListener;
    if (completed && listener != null)
      listener.onCompletion(null);
  }

  @Override
  public void release() {
    // AudioOutput.release also stops and releases the decoder, so prepare must run again before
    // the player is reused.
    if (extractor != null)
      extractor.release();
    if (output != null)
      output.release();

    extractor = null;
    output = null;
  }

  @Override
  public void start() {
    // A live thread means playback is under way, so start then only resumes a paused track and
    // otherwise does nothing.
    if (thread != null && thread.isAlive()) {
      if (paused) {
        paused = false;
        output.resume();
      }
      return;
    }

    thread = new Thread(this);
    thread.start();
  }

  @Override
  public void reset() {
  }

  @Override
  public void stop() {
    // The loop checks this flag once per pass, so join can wait for the current pass's dequeue
    // timeouts or pause sleep.
    running = false;
    Thread t = thread;
    if (t != null && thread.isAlive()) {
      try {
        t.join();
      } catch (InterruptedException ex) { }
    }
  }

  @Override
  public void pause() {
    // output exists only once run has begun, so calling pause before start throws.
    if (output == null)
      throw new IllegalStateException("Uninitialized");
    paused = true;
    output.pause();
  }

  @Override
  public boolean isPlaying() {
    return running && !paused;
  }

  @Override
  public void setDataSource(String source) {
    dataSource = source;
    // Opens the source with a temporary MediaPlayer only to read its length in milliseconds; an
    // IOException is rethrown unchecked.
    readDuration();
  }

  @Override
  public void seekTo(int ms) {
    if (extractor == null)
      throw new IllegalStateException("Media Extractor is null");
    // Converts milliseconds to microseconds and moves to the nearest sync sample, so 1500 ms
    // becomes 1500000 us.
    extractor.seekTo(ms * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
  }

  private void readDuration() {
    try {
      MediaPlayer mp = new MediaPlayer();
      mp.setDataSource(dataSource);
      mp.prepare();
      duration = mp.getDuration();
      mp.release();
    } catch(IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  @Override
  public int getDuration() {
    return duration;
  }

  @Override
  public int getCurrentPosition() {
    return (int)(presentationTimeUs / 1000);
  }

  @Override
  public int getAudioSessionId() {
    return audioTrack != null ? audioTrack.getAudioSessionId() : -1;
  }

  // rethrows a checked exception without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private class AudioOutput {

    private int sampleRate;
    private int channelCount;

    public AudioOutput(MediaFormat format) {
      sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

      initTrack();
    }

    private AudioTrack track;

    private void initTrack() {
      int channelConfiguration = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
      int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
      // The track is 16-bit, stereo for two channels and mono otherwise; the minimum buffer size
      // is used.
      long bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, audioFormat);
      track = new AudioTrack(streamType, sampleRate, channelConfiguration,
              audioFormat, (int)bufferSize, AudioTrack.MODE_STREAM);
      // Also stored in the outer audioTrack field so that getAudioSessionId can read it.
      audioTrack = track;

      track.play();
    }

    public void pause() {
      if (track != null)
        track.pause();
    }

    public void resume() {
      if (track != null)
        track.play();
    }

    public void release() {
      if (decoder != null) {
        decoder.stop();
        decoder.release();
        decoder = null;
      }
      if (track != null) {
        track.stop();
        track.release();
        track = null;
      }
    }

    /** True once the decoder's end of stream has been drained. */
    public boolean drainOutput() {
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      int outIndex = decoder.dequeueOutputBuffer(bufferInfo, timeout);
      if (outIndex >= 0) {
        ByteBuffer oBuffer = outputBufferFor(decoder, outIndex);
        if (Build.VERSION.SDK_INT < 21) {
          // Before API 21, the output is viewed as shorts and copied into an array of
          // bufferInfo.size / 2 samples, so 4096 bytes give 2048 shorts.
          ShortBuffer oData = oBuffer.asShortBuffer();
          if (volumeScaler != null)
            volumeScaler.applyGain(oData);
          short[] outData = new short[bufferInfo.size / 2];
          oData.get(outData);
          track.write(outData, 0, outData.length);
        } else {
          if (volumeScaler != null) {
            // From API 21, applying gain needs a copy because applyGain works on a byte array;
            // without gain, the buffer is written directly in blocking mode 0.
            byte[] outData = new byte[bufferInfo.size];
            oBuffer.get(outData);
            volumeScaler.applyGain(outData);
            track.write(outData, 0, outData.length);
          } else {
            track.write(oBuffer, bufferInfo.size, 0);
          }
        }
        decoder.releaseOutputBuffer(outIndex, false);
        return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        fetchBuffers();
      } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat format = decoder.getOutputFormat();
        Log.i("CustomPlayer", "Media format is " + format.toString());
      }
      return false;
    }
  }
}

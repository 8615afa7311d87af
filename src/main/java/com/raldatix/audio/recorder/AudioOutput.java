/*
 * Sink for raw PCM bytes: open a path, write chunks in order, then close.
 */
package com.raldatix.audio.recorder;

import java.io.IOException;

public interface AudioOutput {

	abstract void open(String outputPath, boolean appendMode);

	abstract void close() throws IOException;

	abstract void write(byte[] data, int offset, int length) throws IOException;
}

/*
 * Copies a source stream to a lazily opened destination and insists on exactly the expected byte
 * count. Both streams are closed when done.
 */
package com.solrivia.spino;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DocumentExport {
	interface Destination {
		OutputStream open() throws IOException;
	}

	/**
	 * For example, with expected 100, a source giving 120 bytes fails as changed before the excess
	 * is written, and one giving 80 fails as incomplete. An expected value below 1 is rejected. A
	 * thread interrupt is checked between chunks.
	 */
	static long write(InputStream source, Destination destination, long expected) throws IOException {
		try (InputStream input = source; OutputStream output = destination.open()) {
			if (input == null || output == null || expected < 1) throw new IOException("The file destination is unavailable.");
			byte[] buffer = new byte[65536];
			long copied = 0;
			for (int count; (count = input.read(buffer)) != -1;) {
				if (Thread.currentThread().isInterrupted()) throw new IOException("File saving interrupted.");
				copied += count;
				if (copied > expected) throw new IOException("The prepared file changed. Prepare it again.");
				output.write(buffer, 0, count);
			}
			if (copied != expected) throw new IOException("The prepared file is incomplete. Prepare it again.");
			output.flush();
			return copied;
		}
	}
}

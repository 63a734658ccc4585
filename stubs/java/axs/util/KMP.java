// Stand-in for the util library's axs.util.KMP: reads a stream up to a pattern (Knuth-Morris-Pratt).
package axs.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class KMP {

	private final byte[] pattern;
	private final int[] failure;
	private int matched;

	public KMP(byte[] pattern) {
		this.pattern = pattern.clone();
		failure = new int[pattern.length];
		for (int i = 1, k = 0; i < pattern.length; i++) {
			while (k > 0 && pattern[i] != pattern[k]) {
				k = failure[k - 1];
			}
			if (pattern[i] == pattern[k]) {
				k++;
			}
			failure[i] = k;
		}
	}

	/** Forgets a pattern begun by a read that failed. */
	public void reset() {
		matched = 0;
	}

	/**
	 * Reads into the buffer up to and including the pattern.
	 *
	 * @return how many bytes came before the pattern
	 */
	public int readUntil(InputStream in, byte[] buffer) throws IOException {
		int count = 0;
		while (matched < pattern.length) {
			int read = in.read();
			if (read < 0) {
				throw new EOFException("Stream ended before the pattern");
			}
			byte b = (byte) read;
			buffer[count++] = b;
			while (matched > 0 && b != pattern[matched]) {
				matched = failure[matched - 1];
			}
			if (b == pattern[matched]) {
				matched++;
			}
		}
		matched = 0;
		return count - pattern.length;
	}
}

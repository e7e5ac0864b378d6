package jp.talveren.android.sdk.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Base64 (RFC 4648, no line breaks); java.util.Base64 does the encoding.
 */
public class Base64 {
	private static final java.util.Base64.Encoder ENCODER = java.util.Base64.getEncoder();

	/**
	 * Writes the Base64 text of the bytes written to it into the wrapped stream, each whole group of
	 * three bytes at once. flush() or close() ends the data: the last one or two bytes go out padded.
	 */
	public static class OutputStream extends FilterOutputStream {
		private final byte[] rest_ = new byte[3];
		private int count_ = 0;

		public OutputStream(java.io.OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			rest_[count_++] = (byte) b;
			if (count_ == 3) {
				out.write(ENCODER.encode(rest_));
				count_ = 0;
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			for (; len > 0 && count_ > 0; len--) {
				write(b[off++]);
			}
			int aWhole = len - len % 3;
			out.write(ENCODER.encode(Arrays.copyOfRange(b, off, off + aWhole)));
			for (int i = off + aWhole; i < off + len; i++) {
				write(b[i]);
			}
		}

		@Override
		public void flush() throws IOException {
			if (count_ > 0) {
				out.write(ENCODER.encode(Arrays.copyOf(rest_, count_)));
				count_ = 0;
			}
			out.flush();
		}
	}
}

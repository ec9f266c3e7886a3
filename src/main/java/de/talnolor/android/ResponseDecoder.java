/*
 * Checks for a gzip header, then inflates the whole body into memory in 8 KB reads.
 */
package de.talnolor.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a gzip-compressed server answer; any other answer is returned as it is.
 */
public class ResponseDecoder {
	public static byte[] decode(byte[] data) throws IOException {
		// Bytes are signed, so each is masked: 0x8B is stored as -117 and would never equal 0x8B
		// unmasked. Fewer than two bytes cannot be gzip.
		if (data == null || data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B)
			return data;
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}

/*
 * Compresses byte arrays to GZIP and decompresses them back, all in memory, and can also
 * decompress straight to text. Each method builds its own chain of streams over a byte array and
 * returns null for null input. Every stream is closed through IOUtil.closeQuietly, so close
 * failures are logged and never thrown.
 */
package com.galdetor.core.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {

	public static byte[] compress(byte[] input) throws IOException {
		byte[] result = null;
		if (input != null) {
			OutputStream out = null;
			BufferedOutputStream bos = null;
			ByteArrayOutputStream byteOut = null;

			try {
				byteOut = new ByteArrayOutputStream();
				out = new GZIPOutputStream(byteOut);
				bos = new BufferedOutputStream(out);
				bos.write(input);
				bos.flush();

				// closing the GZIP stream writes the trailer before the bytes are taken
				IOUtil.closeQuietly(out);
				// Cleared so the finally block does not close the GZIP stream directly a second
				// time.
				out = null;
				result = byteOut.toByteArray();
			} finally {
				IOUtil.closeQuietly(bos);
				IOUtil.closeQuietly(out);
				IOUtil.closeQuietly(byteOut);
			}
		}
		return result;
	}

	public static byte[] decompress(byte[] input) throws IOException {
		byte[] result = null;

		if (input != null) {
			InputStream is = null;
			ByteArrayOutputStream out = null;
			try {
				is = new GZIPInputStream(new ByteArrayInputStream(input));
				out = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int size = 0;
				// Reads in 1024-byte chunks until read returns a count that is not positive.
				while ((size = is.read(buff)) > 0) {
					out.write(buff, 0, size);
				}
				out.flush();
				result = out.toByteArray();
			} finally {
				IOUtil.closeQuietly(out);
				IOUtil.closeQuietly(is);
			}
		}
		return result;
	}

	 public static String decompressToString(byte[] input) throws IOException {
		String result = null;
		if (input != null) {
			GZIPInputStream in = null;
			InputStreamReader isr = null;
			BufferedReader brd = null;
			try {
				in = new GZIPInputStream(new ByteArrayInputStream(input));
				// No charset is given, so bytes are decoded with the platform default charset.
				isr = new InputStreamReader(in);
				brd = new BufferedReader(isr);

				StringBuffer buff = new StringBuffer();
				String line = null;
				while ((line = brd.readLine()) != null) {
					// readLine strips \n, \r and \r\n, and every line gets a \n back, including
					// the last, so "a\r\nb" comes out as "a\nb\n".
					buff.append(line + "\n");
				}

				// Content with no lines gives null and a warning, never an empty string.
				if (buff.length() == 0) {
					Logger.logWarnLevelError("GZipUtil", "input data is empty");
				} else {
					result = buff.toString();
				}
			} finally {
				IOUtil.closeQuietly(brd);
				IOUtil.closeQuietly(isr);
				IOUtil.closeQuietly(in);
			}
		}

		return result;
	}
}

/*
 * Stream helpers that the other utilities share: copying, reading a whole stream as bytes or text,
 * writing bytes or UTF-8 text, and closing without throwing. closeQuietly is the common cleanup
 * step; its failures are logged through Logger, so they only show at warning level or above. The
 * write methods close their wrapper chain, and closing the wrappers also closes the caller's
 * output stream.
 */
package com.galdetor.core.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class IOUtil {

	/**
	 * The count is an int, so it wraps for streams longer than 2^31-1 bytes. The output is neither
	 * flushed nor closed here.
	 */
	public static int copyStream(InputStream input, OutputStream output)
		throws IOException {
	
		byte[] buffer = new byte[1024];
		int count = 0;
		int n = 0;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	
	/**
	 * Catches any Exception, not only IOException, so no close failure reaches the caller.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
	
	/**
	 * After this returns, the caller's stream is closed and cannot be written again.
	 */
	public static void writeString(OutputStream output, String content)
		throws IOException {
		
		DataOutputStream dos = null;
		OutputStreamWriter writer = null;
		BufferedWriter bw = null;
		
		try {
			dos = new DataOutputStream(output);
			writer = new OutputStreamWriter(dos, "UTF-8");
			bw = new BufferedWriter(writer);
			bw.write(content);
			bw.flush();
		} finally {
			IOUtil.closeQuietly(bw);
			IOUtil.closeQuietly(writer);
			IOUtil.closeQuietly(dos);
		}
	}

	public static void writeBytes(OutputStream output, byte[] content)
		throws IOException {
		
		DataOutputStream dos = null;
		BufferedOutputStream bos = null;
		
		try {
			dos = new DataOutputStream(output);
			bos = new BufferedOutputStream(dos);
			bos.write(content);
			bos.flush();
		} finally {
			IOUtil.closeQuietly(bos);
			IOUtil.closeQuietly(dos);
		}
	}
	
	/**
	 * A null stream gives null and a warning. The input stream is left open; only the in-memory
	 * buffer is closed.
	 */
	public static byte[] readBytes(InputStream input)
		throws IOException {
		
		ByteArrayOutputStream bos = null;
		byte[] result = null;
		
		if (input == null) {
			Logger.logWarnLevelError("IOUtil", "input stream is null");
		} else {
			try {
				bos = new ByteArrayOutputStream();
				IOUtil.copyStream(input, bos);
				result = bos.toByteArray();
			} finally {
				IOUtil.closeQuietly(bos);
			}
		}
		return result;
	}
	
	/**
	 * Decodes with the platform default charset, unlike writeString, which uses UTF-8. Closing the
	 * reader also closes the input. Null or empty input gives null.
	 */
	public static String readString(InputStream input) 
		throws IOException {
		
		String result = null;
		InputStreamReader reader = null;
		BufferedReader br = null;
		
		if (input == null) {
			Logger.logWarnLevelError("IOUtil", "input stream is null");
		} else {
			try {
				reader = new InputStreamReader(input);
				br = new BufferedReader(reader);

				StringBuffer buff = new StringBuffer();
				String line = null;
				while ((line = br.readLine()) != null) {
					buff.append(line + "\n");
				}

				if (buff.length() == 0) {
					Logger.logWarnLevelError("IOUtil", "input data is empty");
				} else {
					result = buff.toString();
				}
			} finally {
				IOUtil.closeQuietly(br);
				IOUtil.closeQuietly(reader);
			}
		}

		return result;
	}
}

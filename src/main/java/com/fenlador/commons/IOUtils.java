/*
 * Reads a whole file into memory, and copies one stream into another before closing both.
 */
package com.fenlador.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers.
 */
public class IOUtils {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * The whole content of a file.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		// A file longer than Integer.MAX_VALUE bytes cannot fit in a Java array, so it is refused
		// before any allocation.
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			throw new IOException("File too large: " + file.getName());
		}
		byte[] bytes = new byte[(int) length];
		InputStream is = new FileInputStream(file);
		try {
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked for, so the loop continues from offset until
			// the array is full or read returns -1.
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
			// A file that shrank while being read leaves the array short, and that is reported as
			// an error.
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + file.getName());
			}
		} finally {
			is.close();
		}
		return bytes;
	}

	/**
	 * Copies everything from in to out, then closes both streams (callers hand them over).
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			// Copies in 8 KB chunks until read returns -1, writing only the len bytes actually
			// read each time.
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}
}

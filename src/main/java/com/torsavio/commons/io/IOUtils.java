package com.torsavio.commons.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	/**
	 * Closes the stream if there is one; an IOException from close is ignored.
	 */
	public static void safeClose(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing left to do with a stream that will not close
			}
		}
	}
}

/*
 * Loads a whole file into memory, turning any read failure into a null result.
 */
package fm.tuba.core;

import com.garlaro.android.commons.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads whole files.
 */
public final class FileReader {

	private FileReader() {
	}

	/**
	 * Returns the file's bytes, or null when it cannot be read.
	 */
	public static byte[] read(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// in is still null when opening failed, so there is nothing to close.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

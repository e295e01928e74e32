/*
 * Turns input streams, files and classpath resources into byte arrays or strings, rethrowing
 * checked failures through ExceptionUtil.wrap so callers never handle IOException except in
 * getBytesFromInputStream. Resource lookup narrows step by step: from the caller's class, to a
 * class, to a URL that FileUtil.load reads.
 */
package eye.util;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class InputStreamUtil {

	
	public static byte[] getBytesFromInputStream(InputStream stream)
			throws IOException {
		return ByteStreams.toByteArray(stream);  
	}

	public static InputStream toStream(File file) {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * decodes the stream as UTF-8
	 */
	public static String toString(InputStream stream) {
		return toString(stream, true);
	}
	public static String toString(InputStream stream, boolean utf8) {
		try {
			assert stream != null;
			byte[] b = getBytesFromInputStream(stream);
			// Bytes are decoded as ASCII unless utf8 is true, in which case UTF-8 is used.
			String charsetName = "ASCII";
			if (utf8)
				charsetName = "UTF8";
			return new String(b, charsetName);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static String loadResource(Class clazz, String name) {
		URL res = clazz.getResource(name);
		// Class.getResource returns null when nothing matches; a name without a leading slash is
		// resolved against the class's package.
		if (res == null)
			throw new FileUtil.NotFoundException("'" + name
					+ "' does not exist in the same package as "
					+ clazz.getPackage());
		return loadResource(res);
	}


	public static String loadResource(Object o, String name) {
		return loadResource(o.getClass(), name);
	}

	/** loads the resource relative to the calling method's class */
	public static String loadResource(String name) {
		StackTraceElement[] traces = new Exception().getStackTrace();
		// Index 0 is this method's own frame and index 1 is whoever called it, so resolution is
		// relative to the direct caller.
		StackTraceElement parent = traces[1];
		try {
			return loadResource(Class.forName(parent.getClassName()), name);
		} catch (ClassNotFoundException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static String loadResource(URL url) {
		try {
			InputStream inputStream = url.openStream();
			return FileUtil.load(inputStream);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

}

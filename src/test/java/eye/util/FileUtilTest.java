/*
 * Checks FileUtil in three ways. loadFile reads back multi-byte text written in the platform
 * default charset. saveFile accepts a name with no directory and returns the file it wrote.
 * getVersion reads java.version in both the "1.x" form and a bare number.
 */
package eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	@Test
	void loadFileKeepsMultiByteText(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("a.txt");
		// Written in the default charset, the one loadFile is expected to read with.
		Files.writeString(f, "caf\u00e9 \u20ac", Charset.defaultCharset());
		assertEquals("caf\u00e9 \u20ac", FileUtil.loadFile(f.toString()));
	}

	@Test
	void saveFileTakesBareName() throws Exception {
		// A bare name resolves against the working directory; the file is deleted in finally.
		File f = FileUtil.saveFile("FileUtilTest-bare.txt", "x");
		try {
			assertEquals("x", FileUtil.loadFile("FileUtilTest-bare.txt"));
			// A name with no directory part still counts as having an existing directory.
			assertTrue(FileUtil.dirExistsForFile("FileUtilTest-bare.txt"));
		} finally {
			f.delete();
		}
	}

	@Test
	void versionWithoutDotsIsWhole() {
		// The real java.version is restored in finally, because other code in the same JVM reads
		// this property.
		String was = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "17");
			assertEquals(17.0, FileUtil.getVersion());
			System.setProperty("java.version", "1.8.0_292");
			// "1.8.0_292" gives 1.8, and the bare "17" gives 17.0.
			assertEquals(1.8, FileUtil.getVersion());
		} finally {
			System.setProperty("java.version", was);
		}
	}
}

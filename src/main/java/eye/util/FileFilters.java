/*
 * Supplies a FileFilter that accepts directories and rejects all other files.
 */
package eye.util;

import java.io.File;
import java.io.FileFilter;

public class FileFilters {

	public static FileFilter onlyDirectories() {
		return File::isDirectory;
	}
}

package eye.util;

import java.io.File;
import java.io.FileFilter;

/** used by FileUtil.process; as a FileFilter it picks the children that are visited */
public interface FileVisitor extends FileFilter {

	/**
	 * Directories and plain files get separate callbacks.
	 */
	void processDir(File dir);

	void processFile(File file);
}

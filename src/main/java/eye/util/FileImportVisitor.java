/*
 * A callback that handles one tab file, given by name, and may throw IOException.
 */
package eye.util;

import java.io.IOException;

public interface FileImportVisitor {

	void processTabFile(String fileName) throws IOException;
}

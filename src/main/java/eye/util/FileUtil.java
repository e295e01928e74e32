/*
 * Static helpers for the local file system: path strings, creating, emptying and listing
 * directories, walking a tree with a visitor, reading files or classpath resources into strings,
 * writing strings to files, and packing files into zip archives. Several methods share a few
 * helpers. save creates missing parent directories when the public flag CREATE_DIR_STRUCTURE is
 * set. The private load retries a failed UTF-8 read once after a pause. The private copy helpers
 * and loadFileIntoStream feed bytes into zip entries. Checked IOExceptions are mostly rethrown
 * unchecked through ExceptionUtil.wrap, UtilException or RuntimeException.
 */
package eye.util;

import com.google.common.io.Files;

import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileUtil {

	/**
	 * When true, save reacts to a FileNotFoundException by creating the missing parent directory
	 * and trying again. The field is public and mutable, so one caller's change affects every
	 * later save.
	 */
	public static boolean CREATE_DIR_STRUCTURE = true;

	public static String baseName(String s) {
		// Takes the text between the later of the last platform separator or '/' and the last dot,
		// so "a/b/report.v2.txt" gives "report.v2". The final path component must contain a dot,
		// or the end index falls before the start and substring throws.
		return s.substring(Math.max(s.lastIndexOf(File.separator),s.lastIndexOf("/")) + 1,  s.lastIndexOf("."));
	}
	public static String changeExt(String s, String ext) {
		// Keeps everything up to and including the last dot, so ("data.csv", "txt") gives
		// "data.txt". With no dot, lastIndexOf is -1, the kept prefix is empty and the result is
		// just ext.
		return s.substring(0,s.lastIndexOf(".")+1) + ext;
	}
	/** empty out a directory, including the contents of its subdirectories
	 * 
	 * @param dir
	 * @return if all deletions were successful
	 */
	public static boolean clear(File dir) {
		// A plain file or a missing path is rejected here rather than reported as a successful
		// clear.
		if (!dir.isDirectory()) {
			throw new UtilException(dir + " is not a directory");
		}
		assert dir.isDirectory();
		File files[] = dir.listFiles();
		boolean success = true;
		// listFiles returns null when the directory cannot be read; nothing is deleted then and
		// true is returned.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// The subdirectory is emptied first because File.delete removes only empty
					// directories. Its own result is ignored, but any leftover inside it makes the
					// delete below fail, so success still turns false.
					clear(file);
				}
				if (! file.delete()) {
					success = false;
					Log.warning("Could not delete " + file, "file");
				}
			}
		}
		return success;
	}
	public static boolean clear(String dirPath) {
		File dir = new File(dirPath);
		return clear(dir);

	}
	public static void close(Closeable entry) {
		// A null argument is skipped; an IOException from close is rethrown unchecked.
		if (entry != null) {
			try {
				entry.close();
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		} 
	}
	/** if fileName includes a directory, it assumes it's a subdirectory to the home directory
	 * 
	 * @param fileName
	 * @return
	 */
	public static File createInHome(String fileName) {
		String home = System.getProperty("user.home");
		// The name is appended after "/", so "cfg/app.ini" resolves to <home>/cfg/app.ini. The
		// parent directories are created, but the file itself is not.
		File file = new File(home + "/" + fileName);
		ensureDir(file.getParentFile());
		return file;
	} 
	public static URL createURL(String name) {
		URL url;
		try {
			// The string is tried as a URL first; only a MalformedURLException sends it down the
			// file-path route.
			url = new URL(name);
		} catch (MalformedURLException e) {
			File file = new File(name);
			try {
				String path = file.getAbsolutePath();
				String fs = System.getProperty("file.separator");
				// Only a one-character separator is rewritten.
				if (fs.length() == 1) {
					char sep = fs.charAt(0);
					if (sep != '/') {
						path = path.replace(sep, '/');
					}
					if (path.charAt(0) != '/') {
						path = '/' + path;
					}
				}
				String protocol = "file://";
				url = new URL(protocol + path);
			} catch (MalformedURLException e2) {
				throw new RuntimeException(e2);
			}
		}
		return url;
	}
	/** 
	 * 
	 * @param fn
	 * @return if file does not exist, return true 
	 */
	public static boolean delete(String fn) {
		return delete(fn, true);
	}
	/** 
	 * 
	 * @param fn
	 * @return if file does not exist, return missingSuccess 
	 */
	public static boolean delete(String fn, boolean missingSuccess) {
		File f = new File(fn);
		// For an existing path the result is File.delete's, which is false for a non-empty
		// directory.
		if (f.exists()) {
			return f.delete();
		} else {
			return missingSuccess;
		}
	}
	/**
	 * assumes fileName is a fileName, and not a directory!
	 * @param fileName
	 */
	public static boolean dirExistsForFile(String fileName) {
		// A bare name with no directory part is taken in the working directory.
		return new File(fileName).getAbsoluteFile().getParentFile().isDirectory();
	}
	/**
	 * makes a directory structure
	 * 
	 * @param file
	 */
	public static void ensureDir(File file) {
		// The result of mkdirs is not checked. An existing plain file at the path is left as it
		// is.
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	public static File ensureDir(File dir, String child) {
		String path = dir.getPath() + "/" + child;
		File newDir = new File(path);
		if (!newDir.isDirectory()) {
			// mkdir makes a single level, so dir must already exist. An existing directory is
			// returned without change, and a failed creation throws.
			if (!newDir.mkdir()) {
				throw new UtilException("could not make directory '" + child + "'");
			}
		}
		return newDir;
	}
	/**
	 * makes a directory structure
	 * 
	 * @param dir
	 * @return
	 */
	public static File ensureDir(String dir) {
		File f = new File(dir);
		ensureDir(f);
		return f;
	}
	public static File ensureEmptyDir(File dir, String name) {
		// Each "/" piece is one level, emptied or created in turn. For "a/b", dir/a is cleared
		// first, which also removes any old b inside it, and then dir/a/b is made. The deepest
		// level is returned.
		String pcs[] = name.split("/");
		String cur = dir.getPath();
		File leaf = null;
		for (String pc : pcs) {
			cur = cur + "/" + pc;
			leaf = ensureEmptyDir(cur);
		}
		return leaf;
	}
	public static File ensureEmptyDir(String dirName) {
		File f = new File(dirName);
		if (f.exists()) {
			// clear throws if the path is a plain file rather than a directory; a missing path is
			// created with all its parents.
			clear(f);
		} else {
			f.mkdirs();
		}
		return f;
	}
	public static File ensureFile(String fileName) {
		File file = new File(fileName);
		// getAbsoluteFile gives a bare name such as "out.txt" the working directory as its parent
		// instead of a null parent.
		ensureDir(file.getAbsoluteFile().getParentFile());
		return file;
	}
	/**
	 * if on windows and a hidden file and/or read-only, try to unhide and leave writable.
	 * 
	 * assumes file or directory exists!!
	 * 
	 * @param dir
	 */
	public static void ensureNotHidden(File dir) {
		// Only Windows is handled. There, a hidden or unwritable entry gets attrib run twice:
		// first recursively over its contents, then on the entry itself. Each run waits up to 20
		// seconds, and any exception is only printed.
		if (!isWindows()) {
			// nothing to do -- can only do on windows
		}
		else if (dir.isHidden() || !dir.canWrite()) {
			System.out.println("Trying emergency unhiding of " + dir.getAbsolutePath());
			try {
				String cmd1 = "attrib /s /d -r -h \"" + dir.getAbsolutePath() + "\\*\"";
				Runtime.getRuntime().exec(cmd1).waitFor(20, TimeUnit.SECONDS);

				String cmd2 ="attrib -r -h \"" + dir.getAbsolutePath() + "\"";
				Runtime.getRuntime().exec(cmd2).waitFor(20, TimeUnit.SECONDS);
				System.out.println("completed unhiding");
			} catch (Exception e) {
				System.out.println("could not unhide");
			}
		}
	}

	public static boolean fileExists(String name) {
		return new File(name).exists();
	}

	public static List filteredNamesOfFiles(String dir, String criteria) {
		File[] files = listFiles(dir);
		List list = new ArrayList();
		for (File file : files) {
			// A substring match on the name alone, so "log" matches both "app.log" and
			// "catalog.txt"; subdirectories are kept too. Full path strings are returned.
			if (file.getName().indexOf(criteria) >= 0) {
				list.add(file.toString());
			}
		}
		return list;
	}
	/** 
	 * returns all files in dir and its subdirs, recursively
	 * 
	 * @param dir
	 * @return
	 */
	public static Collection<File> getAllFiles(File dir) {
	    // FileFileFilter.FILE keeps only regular files, and TrueFileFilter as the directory filter
	    // descends into every subdirectory.
	    return FileUtils.listFiles(dir, FileFileFilter.FILE, TrueFileFilter.INSTANCE);
	}

	public static String getCanonicalPath(String fileName) {
		try {
			return new File(fileName).getCanonicalPath();
		} catch (Throwable e) {
			// Any Throwable, not just IOException, is rethrown as IllegalStateException carrying
			// the name.
			throw new IllegalStateException("Could not get canonical path for " + fileName, e);
		}
	}

	/**
	 * doesn't check whether the directory exists; returns null if it cannot be listed
	 * 
	 * @param dirname
	 * @return
	 */
	public static File[] getDirs(String dirname) {
		return new File(dirname).listFiles(FileFilters.onlyDirectories());
	}

	/**
	 * returns the files in dir with the given extensions, including subdirs if recurse is set
	 * 
	 * @param dir
	 * @param recurse
	 * @param extensions
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<File> getFiles(File dir, boolean recurse, String... extensions) {
		// A missing path or a plain file yields the shared empty list. Extensions are given
		// without a dot, such as "txt", and null matches every file.
		if (!dir.isDirectory()) {
			return ListUtil.EMPTY_LIST;
		}
		Iterable files = FileUtils.listFiles(dir, extensions, recurse);
		return (List) files;

	}
	public static List<File> getFiles(String dir, String... extensions) {
		File search = new File(dir);
		// An empty varargs array is turned into null so that commons-io lists every file instead
		// of matching none.
		if (extensions != null && extensions.length == 0) {
			extensions = null;
		}
		return getFiles(search, false, extensions);
	}

	/**
	 * Safe access to home directory as a File object
	 * 
	 * @return
	 */
	public static File getHome() {
		String home = System.getProperty("user.home");
		File dir = new File(home);
		assert dir.isDirectory();
		return dir;
	}
	public static String getOS() {
		// Matching is by substring of the lowercased os.name, checked in this order; "windows 10"
		// gives "WIN". An unmatched name throws NotFoundException, and isMac passes that exception
		// on.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("mac") >= 0) {
			return "MAC";
		} else if (os.indexOf("win") >= 0) {
			return "WIN";
		} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
			return "LINUX/UNIX";
		} else if (os.indexOf("sunos") >= 0) {
			return "SOLARIS";
		} else {
			throw new NotFoundException(os);
		}
	}
	public static long getPID() {
		String processName = java.lang.management.ManagementFactory
				.getRuntimeMXBean().getName();
		long pid = 0;
		if ((processName != null) && (processName.length() > 0)) {
			try {
				// The text before the first '@' in the runtime bean name is parsed. An empty name
				// or a prefix that is not a number leaves 0.
				pid = Long.parseLong(processName.split("@")[0]);
			} catch (Exception e) {
				pid = 0;
			}
		}
		return pid;
	}

	/** return the major version
	 * e.g. 1.7
	 * 
	 */
	public static double getVersion() {
		String version = null;
		try {
			version  = System.getProperty("java.version");
			int dots = 0;
			int i = 0;
			// Stops just past the second dot, so "1.7.0_80" gives "1.7"; a version with fewer than
			// two dots, such as "17" or "11.0", is kept whole.
			while (i < version.length() && dots < 2) {
				char c = version.charAt(i);
				if (c == '.') {
					dots++;
				}
				i++;
			}
			// When the loop stopped on the second dot, i is one past it, and i-1 drops that dot.
			// So "1.8.0" gives "1.8" and "11.0.2" gives "11.0", which parses to 11.0.
			String major = version.substring(0, dots < 2 ? i : i-1);
			return Double.parseDouble(major);
		} catch (Throwable e) {
			Log.warning("Error processing version  " + version, e);
			// Any failure, including a missing property, is logged and answered with 1.7.
			return 1.7;
		}
	}
	/** static convenience method for checking the extension of a file name
	 */
	public static boolean isExt(File f, String... exts) {
		String fname = f.getName();
		// The extension is the text after the last dot, or the whole name when there is none. The
		// comparison is case-sensitive, so "a.TXT" does not match "txt"; matching any one of exts
		// is enough.
		String ext = fname.substring(fname.lastIndexOf(".") + 1);
		for (String curExt : exts) {
			if (curExt.equals(ext)) {
				return true;
			}
		}
		return false;
	}
	/** static convenience method for checking the extension of a file name
	 */
	public static boolean isExt(String fname, String exts) {
		String ext = fname.substring(fname.lastIndexOf(".") + 1);
		// Same extension rule as above, compared with a single extension.
		return exts.equals(ext);
	}
	public static boolean isMac() {
		return getOS().equals("MAC");
	}
	public static boolean isToday(Path p) {
		File f = p.toFile();
		// Uses the last-modified time; a missing file reports 0, the epoch, and so is not today.
		return DateUtil.isToday(new Date(f.lastModified()));
	} 
	public static boolean isWindows() {
		// Reads os.name directly rather than calling getOS, so it never throws on an unknown
		// system.
		String s = System.getProperty("os.name").toLowerCase();
		return s.indexOf("win") >= 0;
	}

	/**
	 * opens the file through the windows shell; returns true if it was launched and produced no output
	 * 
	 * @param file
	 * @return
	 */
	public static boolean launchExcel(String file) {
		boolean success = false;
		// only attempted on windows and for paths without spaces
		if (isWindows()  && !file.contains(" ")) {
			try {
				String dq = "\"";
				// START opens the file in a new cmd window that exits afterwards.
				String cmd = "cmd /c start cmd.exe /K " + dq + " START " + file + " && exit " + dq;

				Process process = Runtime.getRuntime().exec(cmd);
				success  = true;
				InputStream is = process.getInputStream();
				// Only bytes already available at this moment are read, and each is printed; any
				// output marks the launch as failed. The process is not waited for, so later
				// output is never seen.
				for (int i = 0; i < is.available(); i++) {
					System.out.println(is.read());
					success = false;
				}

				is.close();
			} catch (Throwable e) {
				Log.severe(e);
				success = false;
			}
		}
		return success;
	}
	public static File[] listFiles(String dir) {
		File file = new File(dir);
		// Three outcomes: the entries of a directory, UtilException for an existing non-directory,
		// and null for a missing path.
		if (file.isDirectory()) {
			return file.listFiles();
		} else if (file.exists()) {
			throw new UtilException(dir + " is not a directory");
		} else {
			return null;
		}
	}

	public static List listOnlyFiles(String dir) {
		File[] files = listFiles(dir);
		// A missing directory's null is passed through rather than turned into an empty list.
		if (files == null) {
			return null;
		}
		List list = new ArrayList(files.length);
		for (File file : files) {
			if (! file.isDirectory()) {
				list.add(file);
			}
		}
		return list;
	}

	public static String load(File file) {
		// Reads as UTF-8 with one retry; see the private overload.
		return load(file, true);
	}
	public static String load(InputStream is) {
		return InputStreamUtil.toString(is);
	}
	/**
	 * @param name
	 * @return
	 */
	public static String load(String name) {
		try {
			// The classpath stream is tried first. Failing that, the resource URL's path is read
			// as a plain file in the platform default charset, unlike load(File), which uses
			// UTF-8. Every exception comes back as RuntimeException.
			InputStream is = ClassLoaderUtil.getResourceAsStream(name);
			if (is != null) {
				return load(is);
			} else {
				URL url = ClassLoaderUtil.getResourceAsURL(name);
				File file = new File(url.getFile());
				if (!file.exists()) {
					throw new FileNotFoundException(name + " does not exist");
				}
				return Files.toString(file, Charset.defaultCharset());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public static String loadFile(String fileName) {
		try {
			File file = new File(fileName);
			// FileReader decodes with the platform default charset.
			FileReader in = new FileReader(file);
			// The buffer is sized from the byte length of the file, which is at least its character
			// count; reads go on until the end, and only the characters read are kept.
			char buf[] = new char[(int) file.length()];
			int n = 0, r;
			while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
				n += r;
			}
			in.close();
			return new String(buf, 0, n);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void loadFileIntoStream(String fileName,
			OutputStream os) {
		int readCount;
		FileInputStream fis = null;
		try {
			// Copies in 10000-byte chunks. os is left open, which saveAsZip needs so that further
			// entries can follow on the same zip stream.
			byte buf[] = new byte[10000];
			fis = new FileInputStream(fileName);
			readCount = fis.read(buf);
			while (readCount != -1) {
				os.write(buf, 0, readCount);
				readCount = fis.read(buf);
			}

		} catch (IOException ioex) {
			throw new UtilException("IO exception", ioex);
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException ioex) {
				throw new RuntimeException("Unexpected exception: ", ioex);
			}
		}
	}
	public static void loadFileIntoWriter(String fileName,
			Writer writer) {
		int readCount;
		FileReader fReader = null;
		try {
			char buf[] = new char[10000];
			fReader = new FileReader(fileName);
			readCount = fReader.read(buf);
			while (readCount != -1) {
				writer.write(buf, 0, readCount);
				readCount = fReader.read(buf);
			}

		} catch (IOException ioex) {
			throw new UtilException("IO exception", ioex);
		} finally {
			try {
				if (fReader != null) fReader.close();
				// Unlike the stream variant, the writer is closed here too, even when reading
				// fails.
				writer.close();

			} catch (IOException ioex) {
				throw new UtilException("Unexpected exception: ", ioex);
			}
		}
	}

	/**
	 * Utility routine to load a properties object from a properties file
	 *
	 * @param propFileName the name of the properties file (NO EXTENSION!) that is also resourced in CP
	 */
	public static Properties loadProperties(String propFileName) {
		Properties propObj= new Properties();
		InputStream  is = null;
		try {
			is = ClassLoaderUtil.getResourceAsStream(propFileName);
			if (is == null) {
				URL url = ClassLoaderUtil.getResourceAsURL(propFileName);
				File file = new File(url.getFile());
				is = new FileInputStream(file);
			}
			propObj.load(is);

			return propObj;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException ioex) {
				throw new RuntimeException("Unexpected File Util exception: ", ioex);
			}
		}
	}

	public static void moveToSubDir(File me, String todir) {
		String name = me.getName();
		String dir  = me.getParent();
		// The target is <parent>/<todir>/<name>, a sibling subdirectory.
		String to   = dir + File.separator + todir + File.separator + name;
		File f = new File(to);
		// If a file is already at the target, its contents are overwritten with this file's
		// contents and the source stays in place; otherwise the file is moved.
		if (f.exists()) {
			String data = FileUtil.load(me);
			FileUtil.save(f, data);
		} else {
			try {
				FileUtils.moveFile(me, f);
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	public static void process(FileVisitor visitor, File file) {
		try {
			if (!file.isDirectory()) {
				throw new UtilException(file.getAbsoluteFile() + " should be a directory");
			}
			// Each directory is reported before its children. The visitor is also the filter
			// passed to listFiles, so it decides which children are visited.
			visitor.processDir(file);
			File children[] = file.listFiles(visitor);
			if (children == null) {
				throw new UtilException(file.getAbsoluteFile() + " cannot be accessed even though it exists");
			}
			for (File child : children) {
				if (child.isDirectory()) {
					// Depth-first: a subdirectory is fully walked before the next sibling. A
					// listing that returns null throws.
					process(visitor, child);
				} else {
					visitor.processFile(child);
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	public static void process(FileVisitor visitor, String dirName) {
		File f = new File(dirName);
		// These asserts run only with -ea; without them, the File overload's own check rejects
		// non-directories.
		assert f.exists();
		assert f.isDirectory();
		process(visitor, f);
	}
	public static void processTabFile(String fileName, FileImportVisitor visitor) throws IOException {
		visitor.processTabFile(fileName);
	}
	public static String sanitizeFilename(String name) {

		// Each run of characters other than letters, digits, underscore, dot, space and
		// parentheses becomes one underscore, so "a/b:c?.txt" gives "a_b_c_.txt" and "x<>y" gives
		// "x_y".
		return name.replaceAll("[^a-zA-Z0-9_\\. ()]+", "_");
	}

	public static void save(File toFile, String data) {
		save(toFile, data, null);
	}
	public static void save(File toFile, String data, String encoding) {
		if (encoding == null) {
			// A null encoding means UTF-8.
			encoding = "UTF-8";
		}
		try {
			try {
				FileUtils.write(toFile, data, encoding);
			} catch (FileNotFoundException e) {
				if (CREATE_DIR_STRUCTURE) {
					File dir = toFile.getParentFile();
					// Parent directories are created and the save is repeated only when the parent
					// is missing; if the parent exists, the original exception is rethrown.
					if (!dir.isDirectory()) {
						ensureDir(dir);
						save(toFile, data, encoding);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}

	}

	public static void saveAsXML(String msg, String name) {
		String str = "<?xml version=\"1.0\" encoding=\"ISO8859-1\"?> \n" +
				" <xml>" + msg +"</xml>";
		// ".xml" is appended to the name, and saveFile creates parent directories first.
		saveFile(name + ".xml", str);
	}
	public static void saveAsZip(String zipFileName, List entrynames, List fileNames) {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			fos = new FileOutputStream(zipFileName);
			zos = new ZipOutputStream(fos);

			for (int i = 0; i < fileNames.size(); i++) {
				// The lists are parallel: index i pairs a File from fileNames with a String entry
				// name from entrynames, so entrynames must be at least as long.
				File file = (File)fileNames.get(i);
				String dataName = (String)entrynames.get(i);

				zos.putNextEntry(new ZipEntry(dataName));
				FileUtil.loadFileIntoStream(file.getAbsolutePath(), zos);
				zos.closeEntry();
			}
		} catch (FileNotFoundException fnfex) {
			throw new RuntimeException("Unexpected exception: ", fnfex);
		} catch (IOException ioex) {
			throw new RuntimeException("Unexpected exception: ", ioex);
		} finally {
			// Closes the zip stream before the file stream; close errors are ignored.
			close(zos, fos);
		}
	}
	public static void saveAsZip(String zipFileName, String name, String data) {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			fos = new FileOutputStream(zipFileName);
			zos = new ZipOutputStream(fos);
			// The entry text is encoded with the writer's platform default charset. Flushing
			// before closeEntry makes sure the buffered characters land inside this entry.
			Writer writer = new OutputStreamWriter(zos);
			zos.putNextEntry(new ZipEntry(name));
			writer.write(data);
			writer.flush();
			zos.closeEntry();
			writer.close();
			zos.close();

		} catch (FileNotFoundException fnfex) {
			throw new RuntimeException("Unexpected exception: ", fnfex);
		} catch (IOException ioex) {
			throw new RuntimeException("Unexpected exception: ", ioex);
		} finally {
			close(fos, zos);
		}
	}
	public static File saveFile(String fileName, String str) {
		// Parent directories are created before writing.
		File f = ensureFile(fileName);
		save(f, str);
		return f;
	}
	public static void saveFileInDir(String dir, String fileName, String str) {
		// No parents are created here beyond save's own fallback.
		save(new File(dir + File.separator + fileName), str);
	}
	public static long size(String fn) {
		return new File(fn).length();
	}
	public static String toString(File file) {
		if (file == null) {
			// A null file gives the text "not found" instead of a path.
			return "not found";
		} else {
			try {
				return file.getCanonicalPath();
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}
	public static void zip(File directory, File zipfile) {
		try {
			// Entry names are paths relative to this base URI. Because the directory's URI ends
			// with a slash, /tmp/d/sub/a.txt becomes "sub/a.txt". The root itself gets no entry.
			URI base = directory.toURI();
			Deque<File> queue = new LinkedList<File>();
			// push and pop use the deque as a stack, so the directory found last is expanded next.
			queue.push(directory);
			OutputStream out = new FileOutputStream(zipfile);
			ZipOutputStream zout = null;
			try {
				zout = new ZipOutputStream(out);
				while (!queue.isEmpty()) {
					directory = queue.pop();
					File[] files = directory.listFiles();
					if (files == null) {
						throw new UtilException(directory + " should give us a list of files!");
					}
					for (File kid : files) {
						String name = base.relativize(kid.toURI()).getPath();
						if (kid.isDirectory()) {
							queue.push(kid);
							// Directory entries must end with "/" to be read back as directories;
							// they carry no data.
							name = name.endsWith("/") ? name : name + "/";
							zout.putNextEntry(new ZipEntry(name));
						} else {
							zout.putNextEntry(new ZipEntry(name));
							copy(kid, zout);
							zout.closeEntry();
						}
					}
				}
			} finally {
				zout.close();
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	private static void close(OutputStream... entries) {
		// Closes in argument order, skipping nulls and ignoring close errors.
		for (OutputStream entry : entries) {
			try {
				if (entry != null) {
					entry.close();
				}
			} catch (IOException e) {}
		}
	}
	private static void copy(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
	}
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 1 KB chunks until read returns -1. Neither stream is closed here; the File
		// overload closes its own input.
		byte[] buffer = new byte[1024];
		while (true) {
			int readCount = in.read(buffer);
			if (readCount < 0) {
				break;
			}
			out.write(buffer, 0, readCount);
		}
	}
	private static String load(File file, boolean retry) {
		assert file.exists();
		assert file.canRead();
		try {
			Charset UTF8_CHARSET = Charset.forName("UTF-8");
			// Reads the whole file as UTF-8.
			return Files.asCharSource(file, UTF8_CHARSET).read();
		} catch (IOException e) {
			// On the first IOException it waits 100 ms and tries once more with retry off; a
			// second failure is rethrown. An interrupt during the wait becomes Interupt.
			if (retry) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					throw new Interupt(e1);
				}
				return load(file, false);
			}
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Unchecked; getOS throws it with the unmatched os name as the message.
	 */
	public static class NotFoundException extends RuntimeException {
		public NotFoundException(String message) {
			super(message);
		}
	}
}

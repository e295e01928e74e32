package eye.transfer;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.FileUtil;

import java.io.File;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Keeps downloaded text on disk, one folder per cache key and one file per url.
 */
public class DiskCacheService extends EyeService {
	private File dir;

	public DiskCacheService() {
		// Set before the service is registered.
		globalService = true;
	}

	public static DiskCacheService get() {
		return ServiceUtil.reqService(DiskCacheService.class);
	}

	public void clear() {
		// Needs init to have set dir. Empties the whole cache folder, for all keys.
		FileUtil.ensureEmptyDir(dir.getPath());
	}

	/**
	 * The cached text, or null if there is none, if it was written before dateKey, or if it is
	 * older than survivalSeconds; a null date or a survival of 0 sets no limit.
	 */
	public String get(String cacheKey, String url, Date dateKey, int survivalSeconds) {
		File file = getFile(cacheKey, url);
		if (!file.exists())
			return null;
		long modified = file.lastModified();
		// A file last modified before dateKey is stale.
		if (dateKey != null && modified < dateKey.getTime())
			return null;
		// Multiplying in long avoids int overflow. For example, 3,000,000 s times 1000 is 3e9,
		// which is past Integer.MAX_VALUE.
		if (survivalSeconds > 0 && System.currentTimeMillis() - modified > survivalSeconds * 1000L)
			return null;
		return FileUtil.load(file);
	}

	public void put(String cacheKey, String url, String content) {
		File file = getFile(cacheKey, url);
		FileUtil.save(file, content);
	}

	@Override
	protected void init() {
		dir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/cache");
	}

	private File getFile(String cacheKey, String url) {
		// The MD5 hex of the url gives a 32-character file name, whatever characters the url has.
		// cacheKey is used as is, as the folder name.
		return new File(dir, cacheKey + "/" + DigestUtils.md5Hex(url) + ".txt");
	}
}

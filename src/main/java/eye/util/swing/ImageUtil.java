package eye.util.swing;

import eye.util.ClassLoaderUtil;
import eye.util.FileUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * Icons from the class path folder lib/images/ (a name may also start with "lib/"); a name without
 * an extension is a ".png". Icons are cached per name and size.
 */
public class ImageUtil {

	/** the UI scale factor the scaled getters apply; set by Sizes */
	public static float scale = 1;

	private static final Map<String, ImageIcon> cache = new ConcurrentHashMap<>();

	public static void clear() {
		cache.clear();
	}

	/** at its own size; throws FileUtil.NotFoundException if there is no such image */
	public static ImageIcon getIcon(String name) {
		String path = toPath(name);
		ImageIcon icon = cache.get(path);
		if (icon == null) {
			URL url = ClassLoaderUtil.getResourceAsURL(path);
			if (url == null)
				throw new FileUtil.NotFoundException("Cannot find image " + path);
			icon = new ImageIcon(url);
			// Two threads may both load the same image, and the later put replaces the earlier
			// icon.
			cache.put(path, icon);
		}
		return icon;
	}

	/** a square of size times scale */
	public static ImageIcon getIcon(String name, int size) {
		return getScaledIcon(name, size, size);
	}

	/** width and height times scale */
	public static ImageIcon getScaledIcon(String name, int width, int height) {
		// Sizes are rounded after scaling: at scale 1.25 a 16 pixel icon becomes 20.
		return getUnscaledIcon(name, Math.round(width * scale), Math.round(height * scale), true);
	}

	/** exactly width by height; smooth trades speed for quality */
	public static ImageIcon getUnscaledIcon(String name, int width, int height, boolean smooth) {
		// The key is, for example, "lib/images/arrow.png@24x24s", so smooth and fast copies are
		// cached apart and never clash with the unscaled icon kept under the bare path.
		String key = toPath(name) + "@" + width + "x" + height + (smooth ? "s" : "");
		ImageIcon icon = cache.get(key);
		if (icon == null) {
			Image image = getIcon(name).getImage();
			icon = new ImageIcon(image.getScaledInstance(width, height, smooth ? Image.SCALE_SMOOTH : Image.SCALE_FAST));
			cache.put(key, icon);
		}
		return icon;
	}

	/** image resized to width by height; a negative width or height keeps the aspect ratio */
	public static BufferedImage getUnscaledImage(BufferedImage image, int width, int height) {
		if (height < 0)
			height = Math.max(1, image.getHeight() * width / image.getWidth());
		if (width < 0)
			width = Math.max(1, image.getWidth() * height / image.getHeight());
		// The BufferedImage constructor does not accept TYPE_CUSTOM, so such images are redrawn as
		// RGB without alpha.
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType();
		BufferedImage result = new BufferedImage(width, height, type);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}

	private static String toPath(String name) {
		String path = name.startsWith("lib/") ? name : "lib/images/" + name;
		// Only the part after the last '/' is checked for a dot: "arrow" becomes
		// "lib/images/arrow.png", "lib/x/logo.gif" is kept, and "lib/a.b/icon" still gets ".png".
		return path.substring(path.lastIndexOf('/')).contains(".") ? path : path + ".png";
	}
}

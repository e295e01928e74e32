/*
 * Renders Swing components into off-screen images by calling paint on an image's Graphics2D. It
 * can add a caption strip and rescale to preset widths, then saves the result as a JPEG file and
 * to the system clipboard through a Transferable offering only the image flavor.
 */
package eye.util.swing;

import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.ExceptionUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class ScreenshotUtil {

	/**
	 * Source-over at full opacity draws painted pixels unchanged over the transparent ARGB
	 * background, so unpainted areas stay transparent.
	 */
	static private AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);

	/**
	 * Global switch read by captureComponent; when it is true, every capture gains a white caption
	 * strip below the component.
	 */
	public static boolean includeEquitiesLabTag = false;

	public static BufferedImage capture(JComponent jc) {
		try {
			return captureImage(jc, jc.getHeight());
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Stacks jc1 above jc2. The width comes from jc2 alone, so any part of jc1 wider than jc2 is
	 * cut off. A zero total width or height makes BufferedImage throw, and that exception is
	 * rethrown wrapped.
	 */
	public static Image capture(JComponent jc1, JComponent jc2) {
		try {
			BufferedImage result;
			int height = jc1.getHeight() + jc2.getHeight();
			int width = jc2.getWidth();
			result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics2D = (Graphics2D) result.getGraphics();
			BufferedImage part1 = capture(jc1);
			BufferedImage part2 = capture(jc2);
			graphics2D.drawImage(part1, 0, 0, null);
			graphics2D.drawImage(part2, 0, jc1.getHeight(), null);
			return result;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public enum Options {
		small, medium, blog, halfAndUnscale;
	}

	/**
	 * The strip is twice the decorative font size, for example 24 pixels for size 12, with the
	 * text baseline 6 pixels above the bottom. The image is TYPE_INT_RGB, with no alpha. A null
	 * option keeps the component size. Otherwise the image is rescaled to 900, 600 or 400 pixels
	 * wide, or to width divided by twice the UI scale, for example 1200 at scale 1.5 gives 400.
	 */
	public static BufferedImage captureComponent(JComponent jc, Options option) {
		int offset = 0;
		Font font = Styles.Fonts.decorative;
		if (includeEquitiesLabTag) {
			offset = font.getSize() * 2;
		}
		int height = jc.getHeight() + offset;
		assert height > 50 : jc + " " + height + " is not a reasonable height!";

		int imagetype = BufferedImage.TYPE_INT_RGB;
		int width = jc.getWidth();
		assert width > 50;
		BufferedImage image = new BufferedImage(width, height, imagetype);
		Graphics2D graphics2D = (Graphics2D) image.getGraphics();
		jc.paint(graphics2D);

		int stringx = 0;
		int pixelsBelowBaseline = 0;
		graphics2D.setColor(Color.white);
		graphics2D.fillRect(0, jc.getHeight(), jc.getWidth(), offset);
		graphics2D.setColor(ColorService.offblack);
		if (includeEquitiesLabTag) {
			graphics2D.drawString("by chartworks.example", stringx, height - font.getSize() / 2 - pixelsBelowBaseline);
		}
		// Turns off ImageIO's disk cache for the whole process, so streams are buffered in memory.
		ImageIO.setUseCache(false);

		if (option != null) {
			switch (option) {
			case blog:
				width = 900;
				break;
			case medium:
				width = 600;
				break;
			case small:
				width = 400;
				break;
			case halfAndUnscale:
				width /= 2 * Sizes.getScale();
				break;
			}
			image = ImageUtil.getUnscaledImage(image, width, -1);
		}

		return image;
	}

	public static void captureExternal(JComponent jc, File file) {
		captureExternal(jc, file, null, true);
	}

	/**
	 * The clipboard copy is made only after a successful write. A false result from ImageIO.write,
	 * meaning no writer took the image, becomes an exception, and every exception leaves wrapped
	 * as unchecked.
	 */
	public static void captureExternal(JComponent jc, File file, Options option, boolean clipboard) {
		try {
			BufferedImage image = captureComponent(jc, option);
			boolean success = ImageIO.write(image, "jpg", file);

			if (success && clipboard) {
				writeToClipboard(image);
			}
			if (!success) {
				throw new RuntimeException("Failed to write " + file);
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void writeToClipboard(Image image) {
		TransferableImage trans = new TransferableImage(image);
		Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
		c.setContents(trans, trans);
	}

	private static BufferedImage captureImage(JComponent jc, int height) {
		BufferedImage image = new BufferedImage(jc.getWidth(), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = (Graphics2D) image.getGraphics();
		graphics2D.setComposite(composite);
		jc.paint(graphics2D);
		return image;
	}

	/**
	 * The same object is passed as both contents and owner; losing ownership needs no cleanup.
	 */
	private static class TransferableImage implements ClipboardOwner, Transferable {
		Image image;

		public TransferableImage(Image image) {
			this.image = image;
		}

		public void lostOwnership(Clipboard c, Transferable t) {
		}

		/**
		 * A null image makes even the image flavor unsupported.
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
				return image;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			DataFlavor[] flavors = getTransferDataFlavors();
			for (DataFlavor dataFlavor : flavors) {
				if (flavor.equals(dataFlavor)) {
					return true;
				}
			}

			return false;
		}

	}
}

package eye.swing.common;

import eye.swing.EyeButton;
import eye.swing.EyeWorker;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Button showing an image loaded from a url, scaled to width but no higher than maxHeight (if
 * these are set).
 */
public abstract class ImageButton extends EyeButton {
	private String url;
	public int width, maxHeight;

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		setToolTipText(title);
	}

	/** loads the image in the background, then runs onLoad, or onFail if it cannot be read */
	public void setUrl(final String url, final Runnable onLoad, final Runnable onFail) {
		this.url = url;
		new EyeWorker() {
			BufferedImage image;

			@Override
			protected void doInBackground() {
				try {
					image = ImageIO.read(new URL(url));
				} catch (Exception e) {
					// Any failure, such as a malformed url or an unreachable one, counts as no
					// image.
					image = null;
				}
			}

			@Override
			protected void done() {
				if (image == null) {
					onFail.run();
				} else if (url.equals(ImageButton.this.url)) {
					setIcon(new ImageIcon(fit(image)));
					onLoad.run();
				}
			}
		}.execute();
	}

	private Image fit(BufferedImage image) {
		// A width of 0 or less keeps the image's own size.
		if (width <= 0)
			return image;
		// Example: width 100 on a 400x200 image gives s = 0.25, so 100x50; with maxHeight 40, s
		// becomes 0.2, so 80x40.
		double s = (double) width / image.getWidth();
		if (maxHeight > 0)
			s = Math.min(s, (double) maxHeight / image.getHeight());
		return image.getScaledInstance((int) (image.getWidth() * s), (int) (image.getHeight() * s),
				Image.SCALE_SMOOTH);
	}
}

/*
 * Abstract panel that cycles through image URLs with titles, showing one image at a time under a
 * title bar with back and next buttons. setIndex loads an image, and once it has loaded, sets the
 * title, tooltip and visibility. An image that fails to load is removed and the same position is
 * loaded again. After rotate, a Swing timer advances one image every five seconds, and a click on
 * either button or on the image stops it. With useCountDown, the timer stops by itself after a
 * full pass.
 */
package eye.swing.common;

import com.jidesoft.utils.ColorUtils;

import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public abstract class ImageRotator extends EyePanel {

	protected List<String> urls = new ArrayList<String>();
	protected List<String> titles = new ArrayList<String>();
	/**
	 * Optional; when set it must stay index-aligned with urls and titles, and its entries become
	 * HTML tooltips.
	 */
	protected List<String> descriptions;
	private int index = 0;
	protected JLabel titleBox;

	private ImageButton image;
	private final Rotator rotator = new Rotator();
	public boolean disablePopup;
	public boolean useCountDown;
	/**
	 * Counts further successful loads before rotation stops; set from the URL count in setUrls.
	 */
	int countdown;

	protected MigPanel createTitleBar() {
		MigPanel barInner = new MigPanel(new LC().noVisualPadding().gridGap("0", "0").fillX()
				.insets("0px 20px 0px 20px"));
		barInner.setUI(new GradientPanelUI(Color.decode("#cccccc"), Color.white));
		return barInner;
	}

	protected boolean isLive() {
		return true;
	}

	/**
	 * urls, titles and any descriptions are parallel lists, so all lose the same index together.
	 */
	protected boolean removeUrl(String urlString) {
		int index = urls.indexOf(urlString);
		if (index == -1)
			return false;
		urls.remove(index);
		titles.remove(index);
		if (descriptions != null)
			descriptions.remove(index);
		assert urls.size() == titles.size();
		return true;
	}

	protected void setIndex(int i) {
		if (urls.size() == 0)
			return;
		// Out-of-range indexes wrap: size becomes 0 and -1 becomes the last entry; an empty list
		// leaves everything unchanged.
		if (i >= urls.size()) {
			i = 0;
		} else if (i < 0) {
			i = urls.size() - 1;
		}

		this.index = i;
		final String urlString = urls.get(i);

		final String title = titles.get(i);
		final String desc = descriptions == null ? null : "<HTML>" + descriptions.get(i);

		// the second callback drops an image that failed to load and shows the next one
		image.setUrl(urlString, new Runnable() {
			@Override
			public void run() {
				titleBox.setText(title);
				image.setTitle(title);

				if (desc != null) {
					titleBox.setToolTipText(desc);
				}
				setVisible(true);
				// Post-decrement: with three URLs, countdown goes 3, 2, 1, 0 over the first three
				// loads, and the fourth load, the first image again, stops rotation.
				if (useCountDown)
					if (countdown-- == 0) {
						rotator.stopRotate();
					}

			}
		}, () -> {
			// After removal, the stored index points at the following entry, or past the end,
			// which setIndex wraps to 0; removeUrl returning false ends the retry.
			if (removeUrl(urlString))
				setIndex(index);
		});
	}

	public void init(int width, int height) {

		setLayout(new MigLayout(new LC().fillX()));

		titleBox = new JLabel() {
			@Override
			public JToolTip createToolTip() {
				JMultiLineToolTip tip = new JMultiLineToolTip(300);
				tip.setBackground(ColorUtils.getDerivedColor(getForeground(), .95f));

				return tip;
			}
		};
		titleBox.setForeground(ColorService.action);
		titleBox.setHorizontalAlignment(SwingConstants.CENTER);
		titleBox.setHorizontalTextPosition(SwingConstants.CENTER);

		EyeButton backButton = new EyeButton("<<") {

			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
				shift(-1);

			}
		};
		backButton.asCompact();

		EyeButton nextButton = new EyeButton(">>") {

			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
				shift(1);
			}
		};
		nextButton.asCompact();

		MigPanel barInner = createTitleBar();
		barInner.add(backButton, new CC());
		barInner.add(titleBox, new CC().growX(200).alignX("center"));
		barInner.add(nextButton, new CC().alignX("right"));
		add(barInner, new CC().dockNorth());

		image = new ImageButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
				if (!disablePopup) {
					new LazyAction() {
						@Override
						public void run() {
							showPopup(image.getUrl());
						}

					};
				}
			}
		};

		image.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
			}
		});

		setSize(width, height);
		image.setCursor(null);

		add(image, new CC().grow());

		if (urls.size() > 0)
			setIndex(0);

		// Hidden until a loaded image's callback makes it visible.
		setVisible(false);

	}

	public void rotate() {
		rotator.rotate();
	}

	@Override
	public void setSize(int width, int maxHeight) {
		image.width = width;
		image.maxHeight = maxHeight;
	}

	public void stopRotate() {
		rotator.stopRotate();
	}

	protected void setUrls(List<String> _urls) {
		// The list is replaced by reference and titles is not touched, so titles and any
		// descriptions must already line up with it.
		this.urls = _urls;
		if (urls.size() > 0) {
			if (useCountDown) {
				countdown = urls.size();
			}

			setIndex(0);
		}
	}

	protected void showPopup(String url) {

	};

	private void shift(int i) {
		int newValue = index + i;
		if (newValue == urls.size()) {
			newValue = 0;
		} else if (newValue == -1) {
			newValue = urls.size() - 1;
		}
		setIndex(newValue);
	}

	class Rotator implements ActionListener {

		private final Timer timer;
		{
			timer = new Timer(5000, this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// When no longer live the timer is stopped, though this tick still advances once.
			if (!isLive()) {
				timer.stop();
			}
			if (urls.size() > 0) {
				shift(1);
				// Later starts and restarts wait one second instead of five before the first tick.
				timer.setInitialDelay(1000);
			}
		}

		public boolean isStarted() {
			return timer != null && timer.isRunning();
		}

		public void poke() {
			if (isStarted()) {
				timer.restart();
			}
		}

		public void rotate() {
			timer.start();
		}

		public void stopRotate() {
			if (timer != null)
				timer.stop();
		}
	};
}

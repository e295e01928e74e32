/*
 * Main application window that hosts the docking layout and hands out the shared docking manager
 * from `S.docker` only once the window is visible. The size setters log each change under the
 * "ui.size" channel. `showFrame` compares the fixed page size with the default screen's display
 * mode, picks a maximized state or the page size, then packs and shows the frame.
 */
package eye.swing;

import com.jidesoft.docking.DockableHolder;
import com.jidesoft.docking.DockingManager;

import eye.util.FileUtil;
import eye.util.logging.Log;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

public class DockerFrame extends  JFrame implements DockableHolder {
	public DockerFrame() {
		super("Equities Lab");
		setFocusable(false);
		
		for (final String name : new String [] {"SlimTitlePane"}) {
			setName(name);
			setState(JFrame.ICONIFIED);
		}
		setState(JFrame.NORMAL);

		// Reinstalls the root pane's UI after the name and state changes above.
		getRootPane().updateUI();
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));
		// `setDefaultLookAndFeelDecorated` is a static `JFrame` setting, so on macOS it affects
		// frames created after this point, not this one.
		if (FileUtil.isMac())
			setDefaultLookAndFeelDecorated(false);
	}
	@Override
	public DockingManager getDockingManager() {
		// Returns null until the frame is shown, so any caller asking before `showFrame` gets no
		// manager.
		if (isVisible()) {
			return S.docker.mgr;
		}
		return null;
	}

	@Override
	public void setPreferredSize(final Dimension d) {
		Log.config("Set Preferred size of frame to  " + d, "ui.size");
		super.setPreferredSize(d);
	}
	@Override
	public void setSize(final Dimension d) {
		Log.config("Set size to  " + d, "ui.size");
		super.setSize(d);
	}
	@Override
	public void setSize(final int width, final int height) {
		Log.config("Set size to  " + width + " and " + height, "ui.size");
		super.setSize(width, height);
	}

	public void showFrame() {
		// ensure primary screen
		final GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		final DisplayMode mode = screen.getDisplayMode();

		// macOS ignores the screen size. It always uses the page dimension and maximizes both
		// ways.
		if (FileUtil.isMac()) {
			setPreferredSize(Sizes.getPageDim());
			setExtendedState(JFrame.MAXIMIZED_BOTH);
			pack();
			setVisible(true);
		} else {
			// For example, a page wider than a 1280-pixel display whose height fits gives only
			// `pageWidthGTDisplay`, so the frame is maximized horizontally only.
			final boolean pageHeightGTDisplay = Sizes.PAGE_HEIGHT > mode.getHeight();
			final boolean pageWidthGTDisplay = Sizes.PAGE_WIDTH > mode.getWidth();
			Log.config("Showing Frame", "ui.size");
			// When both exceed the screen the frame is maximized both ways; when only the height
			// exceeds it, only vertically. With neither, the page size is kept as the preferred
			// size.
			if (pageHeightGTDisplay && pageWidthGTDisplay) {
				setExtendedState(JFrame.MAXIMIZED_BOTH);
			} else if (pageWidthGTDisplay) {
				setExtendedState(JFrame.MAXIMIZED_HORIZ);
			} else if (pageHeightGTDisplay) {
				setExtendedState(JFrame.MAXIMIZED_VERT);
			} else {
				setPreferredSize(Sizes.getPageDim());
			}
			pack();
			setVisible(true);
		}
	}
}

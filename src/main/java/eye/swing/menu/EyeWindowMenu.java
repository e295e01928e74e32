/*
 * Builds the "Window" menu for a page view. Its items reset the docked layout, open help, clear
 * the disk cache and client logs, change the font scale and the number/date locale, refresh the
 * explorer, and show version details. Each item is an anonymous EyeMenuItem that is handed its
 * parent menu, so items appear in the order they are created. Actions that change layout or scale
 * pass their work to Env.getPage().canLeavePage as a Runnable. Editor views also get a "Go to"
 * submenu, whose tab-by-name item resolves typed text against the docking manager's frame names.
 */
package eye.swing.menu;

import com.jidesoft.hints.ListDataIntelliHints;
import com.jidesoft.popup.JidePopup;
import com.sun.javafx.runtime.VersionInfo;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.page.museum.vis.EquitiesLab;
import eye.page.stock.DataEditorPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.pick.HoldingView;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.EditorView;
import eye.swing.widget.EyePanel;
import eye.transfer.DiskCacheService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class EyeWindowMenu extends EyeMenu {

	private static final boolean TOGGLE_ENABLED = false;

	/**
	 * pwidget is used only to decide whether the "Go to" submenu is added after "Reset view".
	 */
	public EyeWindowMenu(final PageView pwidget) {
		super("Window");

		setMnemonic('w');

		new EyeMenuItem("Reset view", this) {
			public void actionPerformed(ActionEvent e) {
				Env.getPage().canLeavePage(new Runnable() {
					@Override
					public void run() {
						// The default layout is restored before save, so the default arrangement
						// is what gets persisted. After that, colours are cleared and the user
						// scale is set to 0, the same value "Font reset" uses.
						S.docker.resetToDefault();
						S.docker.save();
						ColorService.get().clearColors();
						Sizes.setUserScale(0);
					}
				});

			}
		};

		if (pwidget instanceof EditorView) {
			EditorView ewidget = (EditorView) pwidget;
			addNav(ewidget, this);
		}

		this.addSeparator();
		new EyeMenuItem("Help", "F1", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// need to figure out current frame
				if (e == null || e.getModifiers() != 0) {
					S.docker.showHelp();
				} else {
					// A null event, or one with any modifier held, opens general help. Otherwise
					// an autohide frame that is currently showing takes precedence over the active
					// frame.
					String autoFrame = S.docker.mgr.getAutohideShowingFrame();
					if (autoFrame != null) {
						S.docker.showHelp((EyeDock) S.docker.mgr.getFrame(autoFrame));
					} else {
						S.docker.showHelp(S.docker.getActiveFrame());
					}
				}
			}
		};

		new EyeMenuItem("Clear Cache", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					DiskCacheService.get().clear();
				} catch (Exception ex) {
					// Failures are not swallowed here; they leave the action as the exception
					// returned by ExceptionUtil.wrap.
					throw ExceptionUtil.wrap(ex);
				}
			}

		};

		new EyeMenuItem("Show Logs", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Opens the "logs" subdirectory of the directory from EyeConstants.getEqDir().
					BrowserUtil.openDir(EyeConstants.getEqDir() + "/logs/");
				} catch (Exception e1) {
					throw ExceptionUtil.wrap(e1);
				}
			}

		};
		new EyeMenuItem("Clear Logs", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					ClientLogging.clearClientLogs();
				} catch (Exception e1) {
					throw ExceptionUtil.wrap(e1);
				}
			}

		};
		addSeparator();
		AuthService.get();
		// The three font items are added only when the root view is a HoldingView or
		// PickFilterView, or when the user is an admin.
		if ((S.root instanceof HoldingView) || (S.root instanceof PickFilterView)
				|| AuthService.isAdminUser()) {

			new EyeMenuItem("Font +", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					Env.getPage().canLeavePage(new Runnable() {
						public void run() {
							// Sizes.scale(1f) gives the size that 1 maps to at the current scale,
							// so each click adds 0.25. For example, 1.25 becomes 1.5.
							Sizes.setUserScale(Sizes.scale(1f) + .25f);
						}
					});
				}
			};

			new EyeMenuItem("Font -", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					Env.getPage().canLeavePage(new Runnable() {
						// This value is computed when the Runnable is created, at click time, not
						// when run() executes. run() clamps it to at least 0.25, so 0.4 gives
						// 0.15, which is clamped to 0.25.
						float scale = Sizes.scale(1f) - .25f;

						public void run() {
							scale = Math.max(scale, .25f);
							Sizes.setUserScale(scale);
						}
					});

				}
			};

			new EyeMenuItem("Font reset", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					Env.getPage().canLeavePage(new Runnable() {
						public void run() {
							Sizes.setUserScale(0);
						}
					});
				}
			};

		}

		// Each locale item sets the JVM default locale first and only then resets NumberUtil and
		// DateUtil, so the resets happen with the new default in place.
		EyeMenu menu = new EyeMenu("Number/Date Format");
		this.add(menu);
		new EyeMenuItem("USA/UK/Canada(English)", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Locale.setDefault(Locale.US);
				ServiceEnv.report("<HTML> Date and Number Format is '1,000.00'\"");
				NumberUtil.reset();
				DateUtil.reset();
			}
		};
		new EyeMenuItem("Germany/France/Spain/Canada(French)", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Locale.setDefault(Locale.GERMANY);
				ServiceEnv.report("<HTML> Date and Number Format is '1.000,00'");
				NumberUtil.reset();
				DateUtil.reset();
			}
		};

		addSeparator();

		new EyeMenuItem("Refresh Explorer", null, this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				NavService.get().updateWithNotify("Refreshed Explorer");
			}

		};

		new EyeMenuItem("About", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The About text is the version info plus the absolute log directory, with the
				// program arguments appended only when EquitiesLab.ARGS is non-null.
				String ss = getVersionInfo() + "\nLog:" + Log.loggingDir.getAbsolutePath() + "\n";
				if (EquitiesLab.ARGS != null) {
					ss += "\nprogram args:" + Arrays.toString(EquitiesLab.ARGS);
				}
				JOptionPane.showMessageDialog(S.root, ss, "About", JOptionPane.INFORMATION_MESSAGE);

			}
		};

	}

	/**
	 * Returns a multi-line string of app version, update time, Java version and vendor, and the
	 * JavaFX runtime version. Throwable is caught rather than Exception because a missing JavaFX
	 * class surfaces as an Error such as NoClassDefFoundError, which is then reported in the text
	 * instead.
	 */
	public static String getVersionInfo() {
		String ss = "Equities Lab, version " + EyeConstants.VERSION + "\nupdated "
				+ EyeInfo.getTimeClock() + "\nJava: " + System.getProperty("java.version")
				+ "\nVender:" + System.getProperty("java.vendor") + "\n";
		String fx;
		try {
			fx = "Java FX: " + VersionInfo.getRuntimeVersion();

		} catch (Throwable e) {
			fx = "WARNING! no javaFX! " + e.getMessage();
		}
		ss += fx;
		return ss;
	}

	/**
	 * Labels the item with the opposite of the current state. While auto-adjust is suppressed it
	 * offers to let results grow; otherwise it offers fixed-height tabs.
	 */
	void updateToggleResizeText(EyeMenuItem item) {
		if (SwingRenderingService.get().isSupressAutoAdjust()) {
			item.setText("Allow Results to grow taller");
		} else {
			item.setText("Use Fixed Height Tabs");

		}

	}

	/**
	 * Adds a "Go to" submenu followed by a separator. Next and Previous Tab call focusOnNext with
	 * true and false respectively. Bottom and Top Tab are added only when the editor's vodel is a
	 * DataEditorPage.
	 */
	private void addNav(EditorView ewidget, EyeMenu menu) {
		EyeMenu menuNav = new EyeMenu("Go to");
		menu.add(menuNav);

		menu.addSeparator();

		new EyeMenuItem("Next Tab", "alt RIGHT", menuNav) {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.docker.focusOnNext(true);
			}
		};

		new EyeMenuItem("Previous Tab", "alt LEFT", menuNav) {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.docker.focusOnNext(false);
			}
		};

		new EyeMenuItem("Tab by Name", "alt T ", menuNav) {
			@Override
			public void actionPerformed(ActionEvent e) {
				new EditorTabSearch();
			}
		};

		if (ewidget.vodel instanceof DataEditorPage) {
			new EyeMenuItem("Bottom Tab", "alt DOWN", menuNav) {
				@Override
				public void actionPerformed(ActionEvent e) {
					S.docker.showFrame("Tools");
				}
			};
			new EyeMenuItem("Top Tab", "alt UP", menuNav) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Top Tab tries the frames "Editor", "Buy", "Overview" and "Welcome" in that
					// order and shows the first that exists; if none exists, nothing happens.
					EyeDock frame = (EyeDock) S.docker.mgr.getFrame("Editor");
					if (frame == null) {
						frame = (EyeDock) S.docker.mgr.getFrame("Buy");
					}
					if (frame == null) {
						frame = (EyeDock) S.docker.mgr.getFrame("Overview");
					}
					if (frame == null) {
						frame = (EyeDock) S.docker.mgr.getFrame("Welcome");
					}
					if (frame != null) {
						S.docker.showFrame(frame);
					}
				}
			};

		}
	}

	/**
	 * Popup for jumping to a dock frame by name. A text field gets list hints over all frame
	 * names, and a plain Tab or Enter resolves the text through showSelected.
	 */
	public final class EditorTabSearch extends LazyAction {

		public void run() {
			final JTextField dockBox = new JTextField();
			dockBox.setColumns(20);
			new ListDataIntelliHints<>(dockBox, S.docker.mgr.getAllFrameNames());
			final JidePopup pop = new JidePopup();

			dockBox.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Key presses with any modifier are ignored, so only an unmodified Tab or
					// Enter triggers a lookup.
					if (KeyStrokeUtil.hasModifier(e)) {
					} else {
						switch (e.getKeyCode()) {
						case KeyEvent.VK_TAB:
						case KeyEvent.VK_ENTER:
							showSelected(dockBox, pop);
							break;
						}

					}
				}
			});
			EyePanel content = new EyePanel(dockBox, "choose tab");
			pop.getContentPane().add(content);
			pop.setDefaultFocusComponent(dockBox);
			pop.showPopup(0, S.frame);

		}

		/**
		 * An exact, case-sensitive name wins. Otherwise the names are sorted, reversed to
		 * descending order, and the first whose name or TermVodel label starts with the text,
		 * ignoring case, is chosen. For example, typing "buy" with frames "Buy" and "Buy List"
		 * picks "Buy List", because it comes first in descending order. Empty text matches the
		 * first frame in that order.
		 */
		protected void showSelected(final JTextField dockBox, final JidePopup pop) {
			String text = dockBox.getText();
			String frameName = null;
			List<String> frames = S.docker.mgr.getAllFrameNames();
			frames.sort(null);
			Collections.reverse(frames);
			if (frames.indexOf(text) == -1) {
				for (String frame : frames) {
					if (StringUtils.startsWithIgnoreCase(frame, text)
							|| StringUtils.startsWithIgnoreCase(TermVodel.getLabel(frame), text)) {
						frameName = frame;
						break;
					}
				}
			} else {
				frameName = text;
			}
			// The popup is hidden in both outcomes, before the error is reported or the frame is
			// shown.
			pop.hidePopup();
			if (frameName == null) {
				ServiceEnv.report("<HTML>" + text + " is not a tab. <br>Current tabs are "
						+ frames);
			} else {
				S.docker.showFrame(frameName);
			}

		}

	}

}

/*
 * Builds a horizontal breadcrumb bar from the children of the BreadCrumbsVodel: back and home
 * buttons, one entry per crumb after the first, then a title entry with a record-type icon.
 * Clicking an entry or button calls setValue on the vodel with the chosen PageLinkVodel. A page
 * refresh handler keeps the title entry in step with the page title through updateTitle.
 */
package eye.swing.common.screen;

import com.jidesoft.alert.Alert;

import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.widget.BreadCrumbTrail;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.HorizontalLayout;

/**
 * The Breadcrumb view.
 */
public class BreadCrumbsView extends AbstractView<BreadCrumbsVodel> {
	private BreadCrumbTrail trail = new BreadCrumbTrail();

	public void display() {
		trail = new BreadCrumbTrail();
		trail.setOpaque(false);// makes it transparent
		trail.setBackground(null);
		add(trail);
		setLayout(new HorizontalLayout());
		setBackground(null);
		setOpaque(false);
		setAlignmentX(0f);// align left
		int size = 28;
		// The icon file is chosen by the page's record type. Any Throwable while loading it, not
		// only a missing file, falls back to visuals.png at the same 28 pixel size.
		final String iconName = Env.getPage().getRecordType().name() + ".png";
		ImageIcon icon = null;
		try {
			icon = ImageUtil.getScaledIcon(iconName, size, size);
		} catch (Throwable e) {
			Log.warning("Cannot find " + iconName);
			icon = ImageUtil.getScaledIcon("visuals.png", size, size);
		}
		// could be a history with multiple points, the first is usually home.
		final ImageIcon backIcon = ImageUtil.getScaledIcon("back", size, size);

		// The buttons are added only when there is at least one crumb. With no crumbs, only the
		// title entry is shown.
		if (vodel.getChildCount() > 0) {
			// uses last child as back.
			// the first button is the back button
			EyeButton backButton = new EyeButton(backIcon, "Go back") {
				public void actionPerformed(ActionEvent e) {
					// The child count is read again at click time, because the vodel's children
					// can change after display built the buttons.
					if (BreadCrumbsView.this.vodel.getChildCount() > 0) {
						PageLinkVodel crumb = (PageLinkVodel) BreadCrumbsView.this.vodel
								.getChild(BreadCrumbsView.this.vodel.getChildCount() - 1);
						((BreadCrumbsVodel) BreadCrumbsView.this.vodel).setValue(crumb, true);
					}

				}

			};

			backButton.setBorder(null);
			trail.add(backButton);

			// add home
			ImageIcon homeIcon = ImageUtil.getScaledIcon("home", 25, 25);

			final EyeButton homeButton = new EyeButton(homeIcon, "Go home") {
				public void actionPerformed(ActionEvent e) {
					if (BreadCrumbsView.this.vodel.getChildCount() > 0) {
						PageLinkVodel crumb = (PageLinkVodel) BreadCrumbsView.this.vodel.getChild(0);
						((BreadCrumbsVodel) BreadCrumbsView.this.vodel).setValue(crumb, true);
					}
				}

			};
			homeButton.setBorder(null);
			trail.add(homeButton);
			trail.emitBar();

		}
		// Starts at 1 because child 0 is reached through the home button. With more than three
		// children, every crumb but the last shows as an ellipsis with the child's tooltip as
		// hint. For five children, i = 1 to 3 show "..." and i = 4 shows its label; with three
		// children, both i = 1 and i = 2 keep their labels.
		for (int i = 1; i < vodel.getChildCount(); i++) {
			int collapse = 3;
			Vodel v = ((BreadCrumbsVodel) vodel).getChild(i);
			final PageLinkVodel crumb = (PageLinkVodel) v;
			String title2 = crumb.getLabel();
			String hint = null;
			if (vodel.getChildCount() > collapse && i < vodel.getChildCount() - 1) {
				title2 = "...";// only show the final few.
				hint = v.getToolTip();
			}
			trail.append(title2, hint, new Runnable() {

				public void run() {
					// A crumb with no target pops an under-construction alert anchored on the
					// trail instead of navigating.
					if (crumb.target == null) {
						Alert alert = new Alert();
						alert.getContentPane().setLayout(new BorderLayout());
						alert.getContentPane().add(
								new JLabel(crumb.getLabel() + " is under construction"));
						alert.getContentPane().setBackground(ColorService.alertBackground);
						alert.showPopup(trail);
					} else {
						((BreadCrumbsVodel) vodel).setValue(crumb, true);
					}
				}
			});
		}
		String title2 = getTitle();

		// The title entry comes after all crumbs and has a no-op action. updateTitle depends on it
		// being last so that replaceLast swaps only the title.
		trail.setTitle(icon, title2, new Runnable() {

			public void run() {
			}
		});

		Env.getPage().addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {
			@Override
			public void onRefresh(VodelRefreshEvent e) {
				if (e.propName == "label") {
					updateTitle();
				}
			}
		});
	}

	public void updateTitle() {
		trail.replaceLast(getTitle());
	}

	private String getTitle() {
		return Env.getPage().getTitle();
	}
}

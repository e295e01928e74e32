/*
 * Builds a summary panel for a page vodel: an optional name field above a description field, a row
 * of buttons below them, and optional east fields docked on the right. display() must call
 * createNameAndDescription before doLayoutSummary, because the latter adds the name and
 * description views using the nameCC and descCC constraints that the former stores in fields. The
 * inner button panel writes the description to an HTML file named after the page label and opens
 * that file in a browser. Once the file exists, the panel also offers a button that parses the
 * file back into the description.
 */
package eye.swing.strack;

import eye.EyeConstants;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.widget.MigPanel;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PageSummaryView<V extends PageSummaryVodel> extends AbstractView<V> {
	protected FieldView description;
	protected FieldView name;
	protected MigPanel children;
	protected CC descCC;
	protected CC nameCC;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		add(createNameAndDescription());
		setBackground(null);
		doLayoutSummary();

	}

	protected MigPanel createNameAndDescription() {
		vodel.clearWidget();
		children = new MigPanel(new LC().gridGap("0", "0").fillX());
		children.setUI(ColorService.editorUI.copy());
		children.setBorder(BorderFactory.createEmptyBorder(2, 6, 0, 6));

		// The name view is created only when the label box can be rendered, and doLayoutSummary
		// repeats this check so that it never adds an unset name.
		if (!vodel.labelBox.isNeverRendered()) {
			name = (FieldView) render(vodel.labelBox);
			name.setFont(Styles.Fonts.sectionLabel);

			JLabel display = (JLabel) name.getDisplay();
			display.setFont(Styles.Fonts.sectionLabel);
			display.setHorizontalTextPosition(SwingConstants.LEFT);
			display.setHorizontalAlignment(SwingConstants.LEFT);
		}
		// Base constraint shared by name and description: it spans the row and uses MigLayout
		// min:pref:max widths of 300, 700 and 900.
		CC cc = new CC().spanX().flowX().width("300:700:900").alignX("center");

		description = (FieldView) render(vodel.description);
		description.setFont(Styles.Fonts.input);
		description.setBorder(new EmptyBorder(0, 1, 1, 1));

		// The name sits in row 1 anchored to the bottom and the description in row 2 anchored to
		// the top, so the two stay adjacent; the button row later copies descCC into row 3.
		nameCC = MigPanel.copy(cc).cell(0, 1).alignY("bottom").gapTop("1").growX(0f);
		descCC = MigPanel.copy(cc).cell(0, 2).alignY("top").gap("0");

		return children;
	}

	protected void doLayoutSummary() {
		if (!vodel.labelBox.isNeverRendered())
			children.add(name, nameCC);
		children.add(description, descCC);
		// This step depends on descCC, which createNameAndDescription sets.
		new DescriptionButtons().addUnderDescription();
		if (vodel.eastFields != null) {
			JComponent component = render(vodel.eastFields);
			children.add(component, new CC().dockEast());
		}

	}

	public class DescriptionButtons extends MigPanel {

		/**
		 * Set when the update button is added, so later checks after each browser open add it at
		 * most once.
		 */
		boolean hasSave;

		public DescriptionButtons() {
			super(layoutLC().gridGap("20px", "0"));
			setBackground(null);
			setOpaque(false);
			setBorder(null);
		}

		public void addUnderDescription() {
			addButtons();
			children.add(this, MigPanel.copy(descCC).cell(0, 3));
		}

		public void checkForUpdateButton(final File descriptionFile) {
			// The update button is offered only outside browsing mode, when the file exists, when
			// the description is editable, and when no such button has been added yet.
			if (!Env.getPage().browsing && descriptionFile.exists() && !vodel.description.isReadOnly() && !hasSave) {

				hasSave = true;
				EyeButton saveDescription = new EyeButton("Update Description from local file") {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The file is reparsed with Jsoup, so the stored value is Jsoup's
						// serialized HTML rather than the raw file text.
						Document document = Jsoup.parse(FileUtil.load(descriptionFile));
						String html = document.html();
						vodel.description.setValue(html, true);
						PageSummaryView.this.invalidate();
					}
				};
				saveDescription.asRaised();
				try {
					saveDescription.setToolTipText("<HTML>File at " + descriptionFile.getCanonicalPath()
							+ "<br>Right click to copy path");
					saveDescription.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							if (SwingUtilities.isRightMouseButton(e)) {
								try {
									ClipboardUtil.copyToClipboard(descriptionFile.getCanonicalPath());
									ServiceEnv.report("Saved file name in Clipboard");
								} catch (IOException e1) {
									ServiceEnv.report(e1);
								}
							}

						}
					});
				} catch (IOException e) {
					throw ExceptionUtil.wrap(e);
				}
				saveDescription.setFont(Styles.Fonts.tiny);
				add(saveDescription);
			}
		}

		protected void addButtons() {
			String label = Env.getPage().getLabel();
			// The file lives in the public directory, named from the page label converted by
			// StringUtil.toFileName plus ".description.html".
			String loc = EyeConstants.getPublicEqDir() + StringUtil.toFileName(label) + ".description.html";
			final File descriptionFile = new File(loc);
			EyeButton save = new EyeButton("Open Description in Browser") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each click first writes the current description into the file and then
					// launches it.
					FileUtil.save(descriptionFile, vodel.description.getValue());
					try {
						java.net.URL url = descriptionFile.toURI().toURL();
						BrowserUtil.launch(url.toString());
						// This check runs after the file is written, so the update button can
						// appear after the first open.
						checkForUpdateButton(descriptionFile);
					} catch (MalformedURLException e1) {
						try {
							// The UserException is thrown and caught at once, so the file location
							// only reaches the log.
							throw new UserException("Could not open file automatically, you can find it at "
									+ descriptionFile.getCanonicalPath(), true);
						} catch (Throwable e2) {
							Log.severe(e2);
						}
					}
				}
			};
			save.asRaised();
			save.setFont(Styles.Fonts.tiny);
			add(save);

			// When the panel is built, the update button appears only if the file was already
			// written by an earlier open.
			checkForUpdateButton(descriptionFile);
		}
	}

}

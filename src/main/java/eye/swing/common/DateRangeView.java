/*
 * Lays out a one-row editor for a date range. The row holds optional year and interval step links,
 * the low date, a "to" link that opens a DateRangePopup, the high date, and matching forward
 * links. When the vodel is read-only, the step links are left out and "to" is disabled. display
 * must run before keyboard navigation, the popup or a date click is used, because it creates low,
 * high and toButton.
 */
package eye.swing.common;

import com.jidesoft.swing.ButtonStyle;

import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.FieldView;
import eye.swing.JLabelDisplay;
import eye.swing.LazyAction;
import eye.swing.Styles;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.DateVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class DateRangeView extends AbstractView<DateRangeVodel> implements ValueChangeEvent.ValueChangeHandler {

	/**
	 * Links the two date displays so keyboard navigation moves from low to high and from high back
	 * to low; both boxes must exist, so display calls this only after creating high.
	 */
	public void addKeyboardNav() {
		JLabelDisplay highd = (JLabelDisplay) high.getDisplay();
		JLabelDisplay lowd = (JLabelDisplay) low.getDisplay();
		lowd.next = highd;
		highd.next = lowd;
		highd.previous = lowd;
	}

	EyeButton toButton;
	FieldView low;
	FieldView high;
	int temp = 100;

	public FieldView createDateBox(DateVodel vodel, Color color) {
		// The widget for a date vodel must be a FieldView whose display is a JLabel, or these
		// casts fail.
		FieldView field = (FieldView) ensureWidget(vodel);
		JLabel label = (JLabel) field.getDisplay();
		label.setFont(Styles.Fonts.input);
		label.setForeground(color);
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setVerticalTextPosition(SwingConstants.TOP);

		field.setAlignmentX(.5f);

		assert Styles.Fonts.tiny != null;
		if (field.getLabel() != null) {
			field.getLabel().setFont(Styles.Fonts.tiny);
			field.getLabel().setVerticalAlignment(SwingConstants.BOTTOM);
			field.getLabel().setVerticalTextPosition(SwingConstants.BOTTOM);
			field.getLabel().setForeground(Color.decode(ColorService.mapToolbarLabel));
		}
		// Clicking an editable date opens the range popup, deferred through a LazyAction; toButton
		// is read at click time, so it can be assigned after the low box is built.
		if (!vodel.isReadOnly()) {
			field.getDisplay().addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					new LazyAction() {

						@Override
						public void run() {
							toButton.actionPerformed(null);
						}
					};
				}
			});

		}
		return field;
	}

	@Override
	public void display() {
		// Display dates are reset before any widget reads them.
		vodel.resetDisplayDates();
		setLayout(new MigLayout(new LC().gridGap("0", "0").noVisualPadding().insets("0", "0", "0",
				"0")));
		boolean live = !vodel.isReadOnly();
		CC ccBold = new CC();
		Color color = Color.blue;
		if (live) {
			LinkButton minusButton = new LinkButton("<<", new Runnable() {

				@Override
				public void run() {
					// Twelve months per step, one year as the tooltip says.
					vodel.moveMonth(-12);
				}
			});
			minusButton.setToolTipText("Go back one year");
			add(minusButton, MigPanel.copy(ccBold));
			LinkButton minusButtonSmall = new LinkButton("<", new Runnable() {

				@Override
				public void run() {
					// Steps the whole range by one of the vodel's intervals.
					vodel.moveInterval(-1);
				}
			});
			minusButtonSmall.setToolTipText("Go back one interval  F3");
			minusButtonSmall.setForeground(color);
			minusButton.setForeground(color);
			add(minusButtonSmall, ccBold);
		}
		low = createDateBox(vodel.low, Color.decode(ColorService.filteredOnColor));
		add(low, ccBold);
		toButton = new EyeButton("to") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPopup();
			}
		};

		toButton.setButtonStyle(ButtonStyle.HYPERLINK_STYLE);
		toButton.setVerticalAlignment(SwingConstants.BOTTOM);
		toButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		toButton.setFont(Styles.Fonts.addUnderline(Styles.Fonts.h3));
		toButton.setBorder(new EmptyBorder(0, 10, 0, 10));
		toButton.setForeground(Color.blue);
		// A read-only range shows "to" as black text that cannot open the popup.
		if (!live) {
			toButton.setForeground(Color.black);
			toButton.setEnabled(false);
		}
		add(toButton, ccBold);

		high = createDateBox(vodel.high, Color.decode(ColorService.scoredOnColor));
		addKeyboardNav();
		add(high, ccBold);

		if (live) {
			LinkButton plusButton = new LinkButton(">", new Runnable() {
				@Override
				public void run() {
					vodel.moveInterval(1);
				}
			});
			plusButton.setToolTipText("Go forward one interval   F4");
			add(plusButton, ccBold);

			LinkButton plusButton2 = new LinkButton(">>", new Runnable() {

				@Override
				public void run() {
					vodel.moveMonth(12);
				}
			});
			plusButton2.setToolTipText("Go forward one year");
			add(plusButton2, ccBold);

			plusButton.setForeground(color);
			plusButton2.setForeground(color);
		}
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
	}

	public void setDisplayRange(Date low, Date high, boolean b) {
		vodel.setValue(low, high, b);
	}

	public void showPopup() {
		DateRangePopup popup = new DateRangePopup(this);
		// The popup is anchored on the parent, which must be a JComponent for this cast.
		popup.show((JComponent) getParent());
	}
}

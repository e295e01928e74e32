/*
 * Each show builds a new popup with From and To fields prefilled from the view's dates and a Set
 * button. Set parses both texts and hands them to the view's setDisplayRange. It closes the popup
 * only if that succeeds.
 */
package eye.swing.common;

import com.jidesoft.popup.JidePopup;

import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.widget.MigPanel;
import eye.util.DataEntryException;
import eye.util.DateUtil;
import eye.util.UserException;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Popup for typing both dates of a DateRangeView; Set applies them.
 */
public class DateRangePopup {
	private final DateRangeView view;

	public DateRangePopup(DateRangeView view) {
		this.view = view;
	}

	public void show(JComponent anchor) {
		final JidePopup popup = new JidePopup();
		final MigPanel panel = new MigPanel();
		final JTextField from = panel.addTextField("From", DateUtil.format(view.getVodel().getBeginDate()), null);
		final JTextField to = panel.addTextField("To", DateUtil.format(view.getVodel().getEndDate()), null);
		panel.add(new EyeButton("Set") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// If either date fails to parse, setDisplayRange is not called and the popup
					// stays open so the text can be corrected.
					view.setDisplayRange(DateUtil.parseUserDate(from.getText()),
							DateUtil.parseUserDate(to.getText()), true);
					popup.hidePopup();
				} catch (UserException ex) {
					// User errors are reported whole; data entry errors are reported by their
					// message only.
					ServiceEnv.report(ex);
				} catch (DataEntryException ex) {
					ServiceEnv.report(ex.getMessage());
				}
			}
		}.asRaised(), "newline, skip, right");
		popup.getContentPane().add(panel);
		popup.setDefaultFocusComponent(from);
		popup.showPopup(anchor);
	}
}

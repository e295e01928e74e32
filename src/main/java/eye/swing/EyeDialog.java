/*
 * Modal dialog owned by S.frame, whose body a subclass supplies through createContent. display
 * adds OK, Cancel and any extra buttons, lays out the body above a message line and the button
 * row, registers the dialog with S and shows it. OK goes through callRun, which closes the dialog
 * only when run returns true. Cancel and the window's close box both go through callCancel. Every
 * close runs cleanup, which unregisters, hides and disposes the dialog.
 */
package eye.swing;

import com.jidesoft.dialog.ButtonPanel;

import eye.swing.widget.EyePanel;
import eye.vodel.FieldVodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;

/**
 * Modal dialog over the main frame: createContent builds the body, OK calls run (which closes the
 * dialog when it returns true), Cancel closes it. cur is the panel addTextField and
 * addInstructions add to.
 */
public abstract class EyeDialog extends JDialog {
	public EyePanel cur;
	public final EyeButton okButton = new EyeButton("OK") {
		@Override
		public void actionPerformed(ActionEvent e) {
			callRun();
		}
	}.asRaised();
	public final EyeButton cancelButton = new EyeButton("Cancel") {
		@Override
		public void actionPerformed(ActionEvent e) {
			callCancel();
		}
	}.asRaised();
	public final ButtonPanel buttonPanel = new ButtonPanel();
	private final JLabel message = new JLabel();

	public EyeDialog() {
		super(S.frame, true);
		// Closing the window does nothing by itself, so the listener below can send the close
		// through callCancel and its cleanup.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				callCancel();
			}
		});
	}

	public void addInstructions(String html) {
		// cur must be set before this method or addTextField is called, because both add to it.
		cur.add(new JLabel(html), new CC().newline().spanX().growX().wrap());
	}

	public JTextField addTextField(String label, String value) {
		JLabel l = new JLabel(label);
		JTextField field = new JTextField(value, 30);
		l.setLabelFor(field);
		cur.add(l);
		cur.add(field, new CC().growX().wrap());
		return field;
	}

	public void callCancel() {
		cleanup();
	}

	public void callRun() {
		// This clears a message left by an earlier failed run. run may call report, and if it
		// returns false the dialog stays open showing that message.
		message.setText(null);
		if (run())
			cleanup();
	}

	/** builds and shows the dialog; nothing is shown if createContent returns null */
	public void display() {
		buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
		addMoreButtons(buttonPanel);
		JComponent content = createContent();
		// Returning here skips registering and showing the dialog, even though the buttons have
		// already been added.
		if (content == null)
			return;
		getRootPane().setDefaultButton(okButton);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		EyePanel south = new EyePanel(new BorderLayout());
		south.add(message, BorderLayout.NORTH);
		south.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(south, BorderLayout.SOUTH);
		registerDialog();
		pack();
		setLocationRelativeTo(S.frame);
		// For a modal dialog this call blocks until cleanup hides it.
		setVisible(true);
	}

	public JComponent render(FieldVodel vodel) {
		return SwingRenderingService.get().ensureWidget(vodel);
	}

	/** shows the message in the dialog */
	public void report(String msg) {
		message.setText(msg);
		pack();
	}

	protected void addMoreButtons(ButtonPanel buttonPanel) {
	}

	protected void cleanup() {
		S.removeDialog(this);
		setVisible(false);
		dispose();
	}

	protected abstract JComponent createContent();

	protected void registerDialog() {
		S.addDialog(this);
	}

	/** OK pressed; true closes the dialog */
	protected boolean run() {
		return true;
	}
}

/*
 * Button for a dialog: it reads a text component, collapses its whitespace, validates it through
 * checkText, then runs the subclass's doInBackground on an EyeWorker. Pressing Enter in the input
 * clicks the button. While the work runs, the button is disabled and relabelled. A throwable
 * restores its label and enables it again, and done calls dialog.cleanup.
 */
package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.UserException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog button that checks the text of its input and runs a call in the background,
 * cleaning up the dialog when done.
 */
public abstract class ServerDialogButton extends RaisedButton {
	private EyeDialog dialog;
	private String label;
	private String text;
	JTextComponent source;

	public ServerDialogButton(String buttonText, JTextComponent inputText,
			final EyeDialog p) {
		super(buttonText);
		dialog = p;
		label = buttonText;
		source = inputText;
		inputText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					doClick();
				}
			}
		});
		// The constructor also places the button, wrapped in its own panel, into the dialog's cur
		// container.
		p.cur.add(new EyePanel(this, new MigLayout()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		text = source.getText();
		// Runs of whitespace, newlines included, become one space and the ends are trimmed, e.g. "
		// a \n b " becomes "a b".
		text = text.replaceAll("\\s+", " ").trim();
		try {
			checkText(text);
		} catch (final UserException ex) {
			ServiceEnv.report(ex.getMessage());
			return;
		}
		setEnabled(false);
		setText("Working...");

		new EyeWorker() {
			@Override
			protected void doInBackground() {
				ServerDialogButton.this.doInBackground();
			}

			// Called in the Swing thread.
			@Override
			protected void done() {
				dialog.cleanup();
			}

			@Override
			protected void handleThrowable(Throwable t) {
				super.handleThrowable(t);
				setEnabled(true);
				setText(label);
			}
		}.execute();
	}

	/**
	 * The default accepts any text; an override throws UserException to report its message and
	 * stop before any background work starts.
	 */
	protected void checkText(String text) {
	}

	protected abstract void doInBackground();
}

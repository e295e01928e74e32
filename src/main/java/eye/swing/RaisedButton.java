package eye.swing;

/**
 * An EyeButton with the raised look.
 */
public abstract class RaisedButton extends EyeButton {

	public RaisedButton(String text) {
		super(text);
		// Same style that asRaised gives any EyeButton; the returned button is not needed here.
		asRaised();
	}
}

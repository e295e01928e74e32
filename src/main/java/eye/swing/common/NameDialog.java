package eye.swing.common;

import eye.page.stock.HasAccountPage;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;

/**
 * Asks for the name of the page's record and sets it as the page label.
 */
public abstract class NameDialog extends AbstractNameDialog {

	public NameDialog(EyeType type, String defaultName) {
		super("Name your " + type.label(), defaultName);
	}

	@Override
	protected boolean run() {
		// Surrounding spaces are trimmed; a blank name keeps the dialog open.
		String text = name.getText().trim();
		if (StringUtil.isEmpty(text)) {
			report("Please enter a name");
			return false;
		}
		// The page must be a HasAccountPage, or the cast below throws.
		Env.getPage().setLabel(text);
		// the label the record is saved under
		((HasAccountPage<?>) Env.getPage()).summary.labelBox.setValue(text, true);
		return true;
	}
}

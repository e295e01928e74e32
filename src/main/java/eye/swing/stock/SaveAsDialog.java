package eye.swing.stock;

import eye.swing.common.NameDialog;
import eye.transfer.EyeType;

/** asks for a new name, then saves the page as a new record */
public class SaveAsDialog extends NameDialog {

  private final EditorView view;

  public SaveAsDialog(EyeType type, EditorView view) {
    // The suggested name is the current label plus " Copy". For example, "Plan" gives "Plan Copy".
    super(type, view.vodel.getLabel() + " Copy");
    this.view = view;
  }

  /** savePageAs set the page's preparing-update flag, which only the save clears */
  @Override
  public void callCancel() {
    super.callCancel();
    view.setPreparingUpdate(false);
  }

  @Override
  protected boolean run() {
    // The name must pass NameDialog's own check first. If it fails, nothing is saved.
    if (!super.run())
      return false;
    // The name is trimmed before the save.
    view.savePageAs(name.getText().trim());
    return true;
  }
}

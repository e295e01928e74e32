package eye.swing.stock;

import eye.swing.S;
import eye.swing.menu.EyeMenu;

/** a menu of the menu bar of a page of the account */
public abstract class HasAccountMenu extends EyeMenu {

  public HasAccountMenu(String name) {
    super(name);
  }

  /**
   * S.root is set to the page view in HasAccountView.display. This cast expects it to be a
   * HasAccountView.
   */
  public HasAccountView getPageView() {
    return (HasAccountView) S.root;
  }
}

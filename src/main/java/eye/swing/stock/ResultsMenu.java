package eye.swing.stock;

import eye.swing.menu.EyeMenu;

/** the menu of the results of a data editor page */
public class ResultsMenu extends EyeMenu {

  public ResultsMenu() {
    // The menu starts empty. "Results" is its title in the menu bar.
    super("Results");
  }
}

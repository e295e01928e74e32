/*
 * Date field editor with the shared text editing and no context menu.
 */
package eye.swing.common;

import eye.vodel.common.DateVodel;

public class SimpleDateEditor extends SimpleTextEditor<DateVodel> {

	@Override
	public void showContextMenu() {
	}
}

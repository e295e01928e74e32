package eye.swing.stock;

import eye.page.stock.FormulaPage;

/** view of a formula page */
public class FormulaView extends EditorView<FormulaPage> {
}

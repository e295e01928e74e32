/*
 * Editor page for a macro record. A new record gets one var root named root, holding a non-local
 * value term named my_formula. A loaded record must have at least one child; its first child
 * becomes the var root and is labeled Editor.
 */
package eye.page.stock;

import eye.transfer.EyeType;
import eye.util.UserException;
import eye.vodel.term.Ops;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.ValueTermVodel;

/** vodel view / controller for a formula, macro or variable. */
public class FormulaPage extends EditorPage {

    public RootTermVodel varRoot;

    
    public FormulaPage() {
        setName("Formula");
        setType("Formula");
        dataPath = "Formula";
        setLabel("New");
        setInitialDocks("Overview Tools");
    }
    @Override
    public EyeType getRecordType() {
        return EyeType.macro;
    }
    
    @Override public void onLoadRecord() {
        super.onLoadRecord();
        // A formula with no contents is reported as a UserException rather than loaded.
        if (strategy.getChildCount() == 0)
            throw new UserException("Why do we have a formula with no contents? + ", false);
        // The cast assumes the first child is a RootTermVodel, as onNewRecord builds it.
        varRoot = (RootTermVodel) strategy.getChild(0);
        varRoot.setLabel("Editor");
    }
    
    @Override protected void createStrategy() {
        strategy=new StrategyVodel();
        add(strategy);
    }
    @Override protected PageSummaryVodel createSummary() {
        return new PageSummaryVodel("<HTML>Add a description of your formula <b>here</b>. <br/> Please read our <a href=FormulaQuickStartOverview> quick start guide </a> to learn how to use formulas.  </HTML>");
    }
    @Override protected void onNewRecord() {
        super.onNewRecord();

        varRoot=new RootTermVodel(Ops.VAR_ROOT);
        // The root is added before it is named and labeled, and the value term goes under it as
        // its only child.
        strategy.add(varRoot);
        varRoot.setName("root");
        varRoot.setLabel("Editor");
        
        // create the standard value term
        ValueTermVodel term = new ValueTermVodel();
        term.setName("my_formula");
        term.setLocal(false);
        varRoot.add(term);
    }

}

/*
 * Builds props that refer to saved formulas, each named Import_ plus its record id.
 * importSavedFormula resolves the id through NavService and then calls importRef. importRef sends
 * records named with macro: to NavService and wraps the rest in an ImportProp whose type is
 * guessed from its label.
 */
package eye.vodel.term;

import eye.EyeInfo;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;

public class ImportProp extends Prop {

    public static OpType guessType(String proxyLabel) {
        String trim = proxyLabel.trim();
        // Labels that, once lowercased, start with is, high, low, rebalance, not or has, or that
        // end in ?, count as boolean; all others as numeric.
        if (StringUtil.startsWith(trim.toLowerCase(),
                "is,high,low,rebalance,not,has".split(","))
                || trim.endsWith("?")) {
            return OpType.boolOp;
        }
        return OpType.numOp;
    }

    public static Prop importRef(EyeRef ref) {
        if (ref.recordName.contains("macro:")) {
            return NavService.get().ensureImportOp(ref);
        }
        return new ImportProp(ref);
    }

    public static Prop importSavedFormula(String name) {
        // The name must be Import_ followed by a long id; otherwise parseLong throws
        // NumberFormatException.
        long macroId = Long.parseLong(name.substring("Import_".length()));
        // In testing, a wildcard mock prop is returned without any navigation lookup.
        if (EyeInfo.TESTING) {
            Prop p = new Prop("Mock_" + macroId, OpType.wildcardOp);
            p.setLabel("Mocked formula");
            return p;
        }
        LoadTreeVodel.LoadNode macro = NavService.get()
                .getLoadNode(macroId, EyeType.macro);
        if (macro == null) {
            // On homework filter pages a missing formula becomes a placeholder import labelled
            // hidden instead of an error.
            if (Env.getPage() instanceof HomeworkFilterPage) {
                EyeRef retired = new EyeRef(EyeType.macro);
                retired.recordId = macroId;
                retired.recordLabel = "hidden";
                retired.recordDescription = "Formula " + retired.recordId
                        + " is either hidden or was deleted";
                return new ImportProp(retired);
            }
            throw new UserException(
                    "Referencing a formula that has already deleted(" + macroId
                            + ")", true);
        }
        return ImportProp.importRef(NavService.get().ensureRef(macro));
    }

    /** remote ref, id label and desc as of when imported */
    public EyeRef ref;

    private ImportProp(EyeRef eyeRef) {
        ref = eyeRef;
        String proxyLabel = eyeRef.recordLabel;
        setName("Import_" + eyeRef.getRecordId());
        opType = guessType(proxyLabel);
        // add disclaimer
        String txt = eyeRef.recordDescription.replace("<HTML>", "");
        setDescription("---Imported Formula---<br>" + txt);
        setLabel(proxyLabel);
    }

    @Override
    public boolean isImport() {
        return true;
    }
}

package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.vodel.page.Env;

/** data service of the strategy editing pages */
public class EditorDataService<P extends EditorPage> extends HasAccountDataService<P> {

    /**
     * Casts whatever data service the env holds. This throws ClassCastException if it is of
     * another type.
     */
    public static EditorDataService get() {
        return (EditorDataService) Env.getDataService();
    }

    /** fetches another record of the account, e.g. a formula to import */
    public EyeRecord getRecord(String typeName, Long id) {
        return doEagerAction("getRecord", null, createLocalArgs("dataType", typeName, "id", id));
    }

    /**
     * saves a new record through another page's control (e.g. "FormulaControl/") under the service's save lock, then
     * refreshes the Explorer and says it was saved
     */
    public void saveRecord(String control, EyeRecord record) {
        // Runs later under TASK_SAVE. A failure is reported to the user instead of thrown, since
        // the caller has already returned.
        runLazy(TASK_SAVE, () -> {
            try {
                EyeRecord saved = put(control + "save", record, createParams());
                // The Explorer is refreshed only after the save succeeded, so the new record is
                // listed.
                NavService.get().update();
                ServiceEnv.report("Saved " + saved.getLabel());
            } catch (Throwable e) {
                Env.getRenderingService().report(e);
            }
        });
    }
}

package eye.vodel.service;

import eye.service.ServiceTask;
import eye.transfer.EyeRecord;
import eye.vodel.page.Env;

/**
 * Loads, updates, saves and deletes the record of the current page.
 */
public abstract class DataService extends PageService {

    public static DataService get() {
        return Env.getDataService();
    }

    public abstract void delete();

    public abstract void doLoad(EyeRecord record);

    /** whether this is still the data service of the current env */
    public boolean isCurrent() {
        // False once closed, when there is no env, or once the env uses another data service.
        return !isClosed() && Env.get() != null && Env.getDataService() == this;
    }

    /** whether this is current and the task, if any, is not being canceled */
    public boolean isCurrent(ServiceTask task) {
        // A null task only checks isCurrent().
        return isCurrent() && (task == null || !task.isCancelling());
    }

    public abstract void load(Long id);

    public abstract void save();

    public abstract void update();
}

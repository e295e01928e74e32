/*
 * Runs account-level server actions for the account page. Each public action builds an EyeRecord,
 * an argument map or both, and hands them to submitAction under one of the task names declared
 * here. getAvailableRecords instead queues a fetch through runLazy and delivers the result to a
 * ClientResponse. addLocks registers one lock per task name on top of the parent's locks. doSave
 * copies each saved record into the client auth session, so the session follows what the server
 * returned.
 */
package eye.page.stock;

import eye.client.connection.ClientResponse;
import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.service.AuthService;
import eye.service.EyeService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

import java.util.Map;

/** 
 * 
 * Encapsulate asynchronous operations that deal with an account
 * 
 * @see eye.page.stock.AccountPage
 */
public class AccountDataService extends HasAccountDataService<AccountPage> {
    
    /**
     * Each task name is used twice: as the action name passed to submitAction or runLazy, and as a
     * lock name in addLocks. A new task needs an entry in both places.
     */
    private final static String TASK_ADD_ACCOUNT = "addAccount";
    private final static String TASK_DELETE_ACCOUNT = "deleteAccount";
    private final static String TASK_IMPORT_OBJECT = "importObject";
    private final static String TASK_REPLACE_CAT = "replaceCat";
    private final static String TASK_RESET_DB = "resetDB";
    private final static String TASK_RECORD = "record";
    
    /**
     * Casts whatever data service the environment holds, so calling this while another kind of
     * data service is installed throws a ClassCastException.
     */
    public static AccountDataService get() {
        return (AccountDataService) Env.getDataService();
    }

    public void addAccount(String name, String label, String description, String password) {
        EyeRecord record=new EyeRecord();
        record.setName(name);
        record.setLabel(label);
        record.setDescription(description);
        record.set("password", password);
        // The password is sent as an ordinary field of the record, alongside the name, label and
        // description.
        submitAction(TASK_ADD_ACCOUNT, record, createLocalArgs());
    }
    public String buy(String args) {
        return null;
    }
    public String clearAlert() {
        return null;
    }
    
    @Override
    public EyeRecord createUpdateRecord() {
        // The parent's record is renamed to the logged-in user's name, so updates go to the
        // current account whatever name the parent set.
        EyeRecord record=super.createUpdateRecord();
        String account=AuthService.get().getUserName();
        record.setName(account);
        return record;
    }
    @Override
    public void delete() {
        // Deleting from here only reports a message; deleteAccount is the separate action that
        // submits a deletion by name.
        String msg="Currently, you must email support at support@vendor.example to delete an account";
        Env.getRenderingService().report(msg);
    }
    
    public void deleteAccount(String name) {
        Map<String, String> args = createLocalArgs();
        // The assert only runs with assertions enabled, so a null name can still reach the map; no
        // record is sent, only the args.
        assert name != null;
        args.put("account", name);
        submitAction(TASK_DELETE_ACCOUNT, null, args);
    }

    /** make sure to update the session after each succesful save */
    @Override
    public EyeRecord doSave(EyeRecord content) {
        EyeRecord ret = super.doSave(content);
        // copy for session
        EqClientAuthService authService = EqClientAuthService.get();
        // The record returned by the save, not the submitted content, is copied into the session.
        authService.updateFromFetch(ret);
        return ret;
    }
    
    public final void getAvailableRecords(final EyeType dataType, final ClientResponse response) {
        // Overload that looks records up by the enum constant's name.
        getAvailableRecords(dataType.name(), response);
    }
    
    public void getAvailableRecords(final String dataType, final ClientResponse response) {
        assert dataType != null;
        
        // The fetch runs inside runLazy under the record task; the result is stored in
        // response.response before delivery, so the rendering-thread path can read it from the
        // response object.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = createParams();
                params.put("dataType", dataType);
                EyeRecord ret = get(root + "getAvailableRecords", params);
                response.response = ret;
                // When the response asks for the dispatch thread, the response object itself goes
                // to the rendering thread; otherwise onComplete runs on the thread running this
                // task.
                if (response.useDispatchThread()) {
                    Env.getRenderingService().runOnRenderingThread(response, true);
                }
                else {
                    response.onComplete(ret);
                }
            }
        };
        runLazy(TASK_RECORD, task);
    }
    public void importObject(EyeType type, String content) {
        Map<String, String> args = createLocalArgs();
        args.put("dataType", type.name());
        // The content is parsed with EyeRecord.load before it is submitted, and the type's name
        // travels under dataType.
        submitAction(TASK_IMPORT_OBJECT, EyeRecord.load(content), args);     
    }
    
    /** replace all instances of current category with new category */
    public void renameCat(String current, String newCategory) {
        EyeRecord config=new EyeRecord();
        config.set("current", current);
        // The old category goes under current and its replacement under rename; renameCat is the
        // method that submits the replaceCat task.
        config.set("rename", newCategory);
        submitAction(TASK_REPLACE_CAT, config, createLocalArgs());
    }
    public void resetDB() {
        // Sends no record, only the local args.
        submitAction(TASK_RESET_DB, null, createLocalArgs());
    }
    @Override protected void addLocks() {
        // Keeps the parent's locks first; the MyLock objects created below are not stored in any
        // field of this class.
        super.addLocks();
        new EyeService.MyLock(TASK_RESET_DB);
        new EyeService.MyLock(TASK_REPLACE_CAT);
        new EyeService.MyLock(TASK_IMPORT_OBJECT);
        new EyeService.MyLock(TASK_DELETE_ACCOUNT);
        new EyeService.MyLock(TASK_ADD_ACCOUNT);
        new EyeService.MyLock(TASK_RECORD);
    }
}

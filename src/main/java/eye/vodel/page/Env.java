package eye.vodel.page;

import eye.client.service.ClientAuthService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.HasAccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.NamedMap;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.service.DataService;
import eye.vodel.service.MockDataService;
import eye.vodel.service.PageService;
import eye.vodel.service.RenderingService;
import eye.vodel.service.naming.NamingService;
import eye.vodel.term.OpService;

import java.awt.datatransfer.DataFlavor;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * Client service environment bound to a page.
 */
public class Env extends ServiceEnv {

    public static NamedMap<Vodel> globals = new NamedMap<>();
    private static Env instance = new Env();
    
    private static String WHERE_IS_MESSAGE_FROM = null;



    /**
     * Registers the vodel as a global.
     * @param vodel
     */
    public static void addGlobal(final Vodel vodel) {
        // The name must be set, because it is the key in both maps.
        assert vodel.getName() != null;
        // A local vodel with the same name is removed first, so lookups by name find the global
        // one.
        instance.env.remove(vodel.getName());
        globals.put(vodel);
        vodel.global = true;
        vodel.setLocal(false);  // globals are never local
        vodel.normalize();
    }

    public static void adminReport(String betterMsg, Throwable e) {
        adminReport(new UserException(betterMsg, e));
    }

    /**
     * Mothballs the current page if it is a slave or a
     * holding page, and kills it otherwise.
     */
    public static void cleanupPage() {
        if (instance!=null && instance.page != null) {
            if (instance.page != null) {
                Log.config("Removing " + instance.page, "control.flow");
                // Runs at once: queued, it would see the next page's env (the caller makes it
                // current right after) and remove that one instead.
                new Runnable() {
                    @Override
                    public void run() {
                        if (instance.page.isSlave() || instance.page instanceof HoldingPage)
                            instance.mothballPage();
                        else
                            instance.killPage();
                    }
                }.run();
            }
        }
    }

    public static void clear() {
        ServiceUtil.clearGlobalServices();
        try {
            // The flag lets globals be killed only during this loop; finally turns it off again
            // even if a kill throws.
            Vodel.CAN_KILL_GLOBAL = true;
            for (Vodel v : globals.values()) {
                v.kill(true);
            }
        } finally {
            Vodel.CAN_KILL_GLOBAL = false;
            globals = new NamedMap<Vodel>();
        }
    }

    /**
     * Creates and configures a new Env for the page, validating the login
     * first if the auth service is not ready.
     */
    public static void createEnv(final PageVodel page) {

        Env env = new Env();
        // A serialized-object flavor that reports itself as not serialized. This makes
        // control-node transfers stay in the same JVM by reference.
        ControlTreeVodel.flavor = new DataFlavor(ControlNode.class, "ControlNode") {
            @Override
            public boolean isFlavorSerializedObjectType() {
                return false;
            }
        };
        env.page = page;
        page.env = env;
        // The new env becomes current before conf runs, because the static getters read from the
        // instance.
        instance = page.env;

        instance.serviceWatch.reset();
        instance.serviceWatch.setReportThreshold(100);
        page.conf(env, page.mode);
        assert getDataService() != null: "Must always have a data server, even if it is a mock one";
        // With assertions off, a mock data service is used in place of a missing one.
        if (getDataService()==null)
            env.setDataService(new MockDataService());
        instance.serviceWatch.report("configure page", false);
        instance.serviceWatch.report("starting service initialization", false);

        // Globals are detached from any earlier widget tree before the new page uses them.
        for (Vodel w : globals) // make sure globals don't have parents if we
            // set these in widget trees
            w.removeFromParent(); // globals should not have a parent.

        setEnv(env);
        // every client needs to be logged in before we create any
        // services

        ClientAuthService authService = instance.getService(EqClientAuthService.class);
        // Connection first, then rendering in the background, then auth. Any failure here comes
        // out as a LoginEx.
        if (!authService.isReady()) {
            try {
                Log.config("Starting validation of auth", "auth");
                getConnectionService().start(instance);
                Future<?> rendering = executor.submit(() -> getRenderingService().start(instance));
                assert (ConnectionService.get().isReady());
                authService.start(instance);
                rendering.get();
                Log.config("ending validation of auth", "auth");
            } catch (Throwable e) {
                throw new LoginEx(e.getMessage());
            }
            // Without a user, only a LoginPage may be created.
            if (!authService.isUserPresent())
                if (!(page instanceof LoginPage)){ // if not valid
                    throw new LoginEx(null);
                }
        }

        env.startServices();
    }

    public static void deregister(final Vodel vodel) {
        assert vodel != null : "WidgetVodel can not be null when deregistering it";
        instance.env.remove(vodel);
    }

    /**
     * Returns the global of the given class, creating and registering it if missing.
     */
    public static <X extends Vodel> X ensureGlobal(Class<X> cls) {
        // The key is the class simple name with its first letter in lower case; for example,
        // OrderList becomes "orderList". getGlobal uses the same key.
        String globalName = StringUtil.lowerCaseFirstLetter(cls.getSimpleName());
        Vodel g = globals.get(globalName);
        if (g == null) {
            try {
                // Needs a public no-argument constructor.
                g = cls.newInstance();
            } catch (InstantiationException e) {
                throw ExceptionUtil.wrap(e);
            } catch (IllegalAccessException e) {
                throw ExceptionUtil.wrap(e);
            }
            g.setName(globalName);
            Env.addGlobal(g);
        }
        return (X) g;
    }

    public static Env get() {
        return instance;
    }

    /** Looks the name up locally, then among the globals; may return null. If it must exist, use require instead.
     * @param name
     * @return
     */
    public static <S extends Vodel> S get(String name) {
        Vodel w = instance.env.get(name);
        if (w==null)
           w = globals.get(name);
        return (S) w;
    }

    @SuppressWarnings("unchecked")
    public static <S extends Vodel> List<S> getByPrefix(String prefix) {
        return (List<S>) (List<? extends Vodel>) instance.env.getPrefixMatches(prefix);
    }

    public static <S extends ConnectionService> S getConnectionService() {
        assert instance!=null;
        assert instance.connectionService!=null;
        return (S)instance.connectionService;
    }

    public static<D extends DataService> D getDataService() {
        return (D)instance.dataService;
    }

    public static <X extends Vodel> X getGlobal(Class<X> cls) {
        String globalName = StringUtil.lowerCaseFirstLetter(cls.getSimpleName());
        return (X) globals.get(globalName);
    }

    public static NamedMap<Vodel> getMap() {
        return instance.env;
    }

    public static NamingService getNamingService() {
        return instance.namingService;
    }

    public static <P extends PageVodel> P getPage() {
        if (instance == null)
            return null; // assume getters will handle
        else
            return (P) instance.page;
    }

    public static int getPageHash() {
        if ((instance != null) && (instance.page != null) && instance.page.isLive())
            return instance.page.hashCode();
        else
            return 0;
    }

    public static <R extends RenderingService> R getRenderingService() {
        return (R) instance.renderingService;
    }

    public static StopWatch getServiceWatch() {
        return instance.serviceWatch;
    }

    @SuppressWarnings("unchecked")
    public static <S extends Vodel> List<S> getVodels() {
        return (List<S>) (List<? extends Vodel>) instance.env.values();
    }

    public static boolean isEventThread() {
        return SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread();
    }

    /**
     * Not thread safe - for use in display only.
     */
    public static boolean isRendering() {
        return instance.rendering;
    }

    /**
     * Whether the page with the given hash is still the current, unkilled page.
     */
    public static boolean isRunning(int hashCode) {
        Env env = Env.get();
        // A hash of 0 means there is no live page, and 0 never matches a live page's hash.
        if (env == null || hashCode != Env.getPageHash())
            return false;
        else if (env.page != null && !env.page.killed)
            return true;
        else
            return false;
    }

    public static void kill(String id) {
        Vodel w = instance.env.get(id);
        if (w != null)
            w.kill(true);
    }

    /**
     * Kills the page and, walking up the parents, each rendered parent page until stopPage.
     * @param fromPage
     * @param stopPage
     */
    public static void killPages(HasAccountPage fromPage, HasAccountPage stopPage) {
        assert !fromPage.dying;
        // The parent is read before the kill, so it can still be found afterwards.
        PageVodel parentPage = NavService.get().getParentPage();
        fromPage.env.killPage();
        // Recursion stops at stopPage, at a null parent, or at a parent that was never rendered.
        if (parentPage!=stopPage && parentPage!=null && parentPage.isRendered()) {
            restorePage(parentPage);
            killPages((HasAccountPage) parentPage, stopPage);
        }
    }

    public static void register(Vodel vodel) {
        assert !vodel.global;
        instance.env.put(vodel);
    }

    /**
     * Gets the env, throwing if there is none.
     */
    public static Env require() {
        Env env = get();
        if (env == null) {
            throw new IllegalStateException("Sorry, somehow we lost the context of what we were doing");
        }

        return env;
    }

    public static <S extends Vodel> S require(String string) {
        Vodel w = instance.env.get(string);
        if (w==null) {
            // A missing name is reported by globals.require; the local require call below is
            // reached only if that returns null.
            w = globals.require(string); // is global
            if (w==null)
                instance.env.require(string);
        }

        return (S) w;
    }

    /**
     * Makes the page current again, or runs it if it has no env. On failure goes home,
     * or resets if the page is a holding page.
     * @param page
     */
    public static void restorePage(final PageVodel page) {
        try {
            if (page == null)
                throw new IllegalStateException("Cannot restore page as page vodel is null");
            if (page.env == null) {
                // A page without an env was mothballed away or never run, so it is run from the
                // start.
                page.run();
            } else if (page.env.connectionService.isClosed()) {
                // The services were cleared (a reload) since the page was put away, so a new page
                // runs in its place, off the event thread as its new services check with the server.
                ServiceEnv.submit(page.newInstance()::run);
            } else {
                Env.setPage(page);
                page.doRestore();
                if (page.isRendered())
                	instance.renderingService.doRestorePage();
                else
                    page.run();
            }
        } catch (Throwable e) {
            adminReport(e);
            // A failed holding page cannot fall back to the home page, so the navigation is reset.
            if (page instanceof HoldingPage) {
                NavService.emergencyReset();
            } else {
                NavService.get().goHome();
            }
        }
    }

    /**
     * Names the vodel with the prefix and a counter kept per prefix.
     */
    public static void setAnonName(Vodel vodel, String prefix) {
        // Counting starts so that the first name is prefix_2; for example "row", then "row" again,
        // gives row_2 and then row_3.
        Integer last = instance.anonymousNamesPerPrefix.get(prefix);
        int num = last == null ? 1 : last;
        instance.anonymousNamesPerPrefix.put(prefix, ++num);
        vodel.setName(prefix + "_" + num);
    }

    public static void setEnv(ServiceEnv setterInstance) {
        Log.config("env.setEnv" + setterInstance, "control.flow");
        // The argument is only logged. The getter is made once and always returns the current
        // static Env.
        if (getter == null) { // set once to a default
            createCallable();
        }
    }

    /**
     * Makes the page current. Cleans up the previous page if it belongs to another env,
     * and creates an env for the page if it has none.
     */
    public static synchronized void setPage(final PageVodel page) {

        // The previous page is cleaned up only when it belongs to a different env. A failure there
        // is reported and does not stop the switch.
        if (instance!=null && instance !=page.env) {
            assert(page != getPage()); // should not already be on page
            try {
            	cleanupPage();
            } catch (Throwable t) {
                adminReport(t);
            }
        }
        // createEnv also sets the instance.
        if (page.env ==null)
        	createEnv(page); // this sets also
        else {
            Log.config("env.setPage" + page, "control.flow");
            instance = page.env;
        }
    }

    public static void submit(Runnable runner) {
        Log.fine("Sumbitted " + runner, "control.flow");
        executor.submit(runner);
    }

    /**
     * Make a client getter that returns the current Env.
     */
    private static synchronized void createCallable() {
        getter = new Callable<ServiceEnv>() {
            public ServiceEnv call() throws Exception {
                Env env = Env.get();
                if (env == null) {
                    return null;
                }
                return env;
            }

            public String toString() {
                return "Client Env getter";
            }
        };
    }

    private DataService dataService;

    private ConnectionService connectionService;

    private final HashMap<String, Integer> anonymousNamesPerPrefix = new HashMap<String, Integer>();

    private NamedMap<Vodel> env = new NamedMap<Vodel>();

	private OpService opService;
    
    protected RenderingService renderingService;
    
    private NamingService namingService;

    boolean rendering;

    private PageVodel page;

    /**
     * Appends the page type, record id and label to the log line.
     */
    @Override
    public void addToLog(final StringBuilder log) {
        if (page == null) {
            return;
        } else {
            // For example, page=TYPE-42-label, with the label made safe for use as a file name.
            log.append("page="+page.getType());
            if (page.getRecordId()!=null)
            	log.append("-"+page.getRecordId());
            if (page.getLabel()!=null) {
            	log.append("-");
                log.append(FileUtil.sanitizeFilename(page.getLabel()));
            }
        }
    }

    public void cancelPageRequests() {
        for (final EyeService eyeService : services) {
            if (eyeService instanceof PageService) {
                eyeService.cancel();
            }
        }
        // The connection service can still be null at this point.
        if (connectionService != null) // can start with null connection
            connectionService.cancel();
    }

    /**
     * Kills the page, drops the services and the local vodels, and replaces the instance with an empty Env.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void close() {
        if (page == null)
            return;

        // The page is killed before the service fields and maps are dropped, while its services
        // are still reachable.
        page.kill(true);

        dataService = null;
        renderingService = null;
        namingService = null;
        opService = null;
        connectionService = null;

        page.env = null;
        page = null;

        env.clear();
        env = null;

        super.close(); // all the services
        // After close, the statics see an empty Env, not null.
        instance = new Env();
    }

    /**
     * Checks the name and its plot variants.
     */
    public boolean contains(String name) {
        // Also matches the plot_ forms of the name, plain and with % or ! added.
        return env.get(name) != null || env.get("plot_" + name) != null || env.get("plot_"+name+"%")!=null || env.get("plot_"+name+"!") !=null;
    }

	@Override
    public boolean doAssertNotUIThread() {
        if (SwingUtilities.isEventDispatchThread())
            adminReport("Should not be waiting on event thread for " + this);
        else if (Platform.isFxApplicationThread())
            adminReport("Should not be waiting for services to finish on event thread if at all possible");
        else
            return true;
        // Reached only on an event thread, after the report.
        return false;
    }

    @Override
    public boolean doIsEventThread() {
        return SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread();
    }

    @Override
    public void emergencyReport(Object ob) {
        renderingService.emergencyReport(ob);
    }

    @Override
    public ConnectionService ensureConnectionService() {
        return getConnectionService();
    }

    @Override
    public Object ensureRef(final Long id, EyeType returnType) {
        return NavService.get().ensureRef(id, returnType);
    }

    @Override
    public String getLabelForId(final long id) {
        LoadTreeVodel.LoadNode node = NavService.get().refs.get(id);
        if (node==null) {
            // With assertions off, a placeholder label is returned.
            assert(node != null): id+" should exist";
            return "Missing:" + id;
        }
        return node.label;
    }

    public OpService getOpService() {
        return opService;
    }

    public <TPageRenderer extends RenderingService> TPageRenderer getPageRenderer() {
        return (TPageRenderer) renderingService;
    }

    @Override
    public boolean isRunningUI() {
        return true;
    }

    public void killPage() {
        if (page != null && page.isLive()) {
            Log.config("Kill Env " + page.toHandle(), "memory");
            // dying marks a permanent removal, which killPages asserts has not already happened.
            page.dying = true;// means disappearing permanently, not for mothballing
            try {
                renderingService.doKillPage();
            } catch (Throwable e) {
                if (!(e instanceof Interupt))
                    adminReport(e);
            }

        }
    }

    /**
     * Kills the live page, optionally clears the auth session, and clears the globals.
     */
    public void logOut(final boolean clearSession) {
        Log.config("Log out:Start", "control.flow");
        if (page != null && page.isLive())
            killPage();
        if (clearSession)
        	AuthService.get().clear();
        clear(); // clear the global / local environments, brokers etc
        Log.config("Log out:Finish", "control.flow");
    }

    /**
     * Mothballs the page and clears the current instance.
     */
    public void mothballPage() {
        Log.config("env.mothball" + page, "control.flow");
        renderingService.doMothballPage();
        // After mothballing, no Env is current until a page is set or restored.
        instance = null;
    }

    /**
     * Keeps the current connection service if it is ready and of the same class;
     * otherwise replaces it, starting the new one if the old one was ready.
     */
    public void setConnectionService(final ConnectionService useConnectionService) {
        final ConnectionService oldConnectionService = getService(ConnectionService.class);
        if (oldConnectionService!=null) {
            final boolean isReady = !oldConnectionService.isClosed() &&  oldConnectionService.isReady();
            // A connection that is ready and of the same class is kept. Otherwise it is replaced,
            // and the new one is started at once only if the old one was ready.
            if (!isReady || !useConnectionService.getClass().equals(oldConnectionService.getClass())) {
                removeService(oldConnectionService); // get rid of unless same
                this.connectionService = useConnectionService;
                putService(this.connectionService);
                if (isReady) {
                    this.connectionService.useLazyInit = false;
                    this.connectionService.start(this);
                }
            } else {
                this.connectionService = oldConnectionService;
            }
        } else {
            this.connectionService = useConnectionService;
            putService(this.connectionService);
        }

    }

    public void setDataService(final DataService nuDataService) {
        if (dataService != null)
            removeService(dataService);
        // The previous data service is removed first, so the service list holds one data service.
        this.dataService = nuDataService; // don't double services
        putService(dataService);

    }

    public void setNamingService(final NamingService namingService) {
        this.namingService = namingService;
        putService(this.namingService); // changes list.
    }

    public void setRenderingService(final RenderingService renderingService
	) {
        assert !renderingService.isClosed();
        this.renderingService = renderingService;
        putService(this.renderingService); // changes list.;
    }


    @Override
    public String toString() {
        if (page != null) {
            return "Env for " + page.toString();
        } else {
            return "Empty Env";
        }

    }

    @Override
    protected Interupt doAdminReport(final Throwable e) {
        // An Interupt is passed back as it is, so nested reports do not wrap it again.
        if (e instanceof Interupt)
            return (Interupt) e; // no change on subsequent
        // adminReport occurrences

        Log.report(e);
        try {
            // Admin details are shown on screen only for debugging accounts. Failures while
            // showing them are only logged.
            if (EqClientAuthService.get().isDebuggingAccount()) {
                if (e instanceof UserException && ((UserException) e).expected)
                    getRenderingService().report(
                            "<HTML><body> <font color='purple'> <h2>Admin message </h2></font><br/>"
                                    + e.getMessage());
                else
                    getRenderingService().report("<HTML><font color='purple'><h2>Admin message</h2></font><br/>"
                            + ExceptionUtil.toHTMLWithStackTrace(e));
            }
        } catch (Throwable ignored) {
            Log.severe(ignored);
        }
        return new Interupt(e);
    }

    @Override
    protected void doNextWaitCheck() {
        assert !doIsEventThread() : "Should not be waiting on event thread";
    }

    /**
     * Interrupts are only logged, user exceptions are shown to the user, and anything
     * else is reported to the admin with a generic message for the user.
     */
    @Override
    protected void doReport(final Throwable e) {
        // When the marker text is set, any message containing it is printed with its stack trace.
        if (WHERE_IS_MESSAGE_FROM!=null)
            if (e.getMessage()!=null)
                if (e.getMessage().contains(WHERE_IS_MESSAGE_FROM))
                    System.out.println("#####################  WHERE IS #####################\n" +
                            ExceptionUtil.toStringWithStackTrace(e));
        if (e instanceof Interupt)
            Log.config(e, "control.flow");
        else if (e instanceof UserException)
            renderingService.report(e);
        else {
            adminReport(e);
            // The generic message is shown only when the rendering service is ready.
            if (ServiceUtil.isReady(renderingService))
                renderingService.report("Sorry, our client had trouble with your last command. Could you try again?");
        }
    }

    @Override
    protected int doScale(int size) {
        return Sizes.scale(size);
    }

    @Override
    protected void setHash(ServiceTask task) {
        // Tasks are stamped with the current page hash so that isRunning can spot tasks that
        // outlive their page.
        task.currentHash = getPageHash();
    }

}

package eye.page.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.client.service.wizard.WizardBase;
import eye.client.yaml.HasAccountDataService;
import eye.service.AuthService;
import eye.service.MockConnectionService;
import eye.swing.SwingRenderingService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.FileUtil;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.naming.NamingService;
import eye.vodel.term.PageSummaryVodel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/** a page that belongs to the logged in account and edits one server record */
public abstract class HasAccountPage<S extends PageSummaryVodel> extends PageVodel {

    /** the control the data service talks to, e.g. "Formula" gives FormulaControl/ */
    public String dataPath;
    public HeaderVodel header;
    public S summary;
    public WizardBase wizard;
    /**
     * A record already in hand. When set, loadData loads it instead of asking by id.
     */
    public EyeRecord recordData;

    /**
     * Forgets the record so the page saves as a new one. Marking it dirty makes shouldSave true.
     */
    public void clearRecord() {
        setRecordId(null);
        recordData = null;
        browsing = false;
        setDirty(true);
    }

    /** hook: first server update once the view is up */
    public void doFirstUpdate(Future future) {
    }

    /** hook called before navigating from this page to a child page */
    public void doUpdateChildPage(HasAccountPage child) {
    }

    /** the data vodels of this page */
    public List getData() {
        // Collects from the whole env map, not only from this page's children.
        List<DataVodel> data = new ArrayList<DataVodel>();
        for (Vodel v : Env.getMap())
            if (v instanceof DataVodel)
                data.add((DataVodel) v);
        return data;
    }

    public String getHtmlOverview() {
        return summary == null ? null : summary.getHtmlOverview();
    }

    /** by default the type names the record type, e.g. "pickFilter" */
    public EyeType getRecordType() {
        // Without a type name there is no record type.
        String type = super.getType();
        return type == null ? null : EyeType.parse(type);
    }

    public String getType() {
        // getRecordType reads super.getType(), so a subclass overriding getRecordType supplies the
        // type without recursing back here.
        String type = super.getType();
        if (type == null && getRecordType() != null)
            return getRecordType().name();
        return type;
    }

    public boolean isHomeFor(PageVodel page) {
        return false;
    }

    /** the Explorer also shows what changed meanwhile, e.g. a deleted record */
    public void doRestore() {
        super.doRestore();
        NavService.get().maybeUpdate();
    }

    /** hook: the record has been loaded into the vodels */
    public void onLoadRecord() {
        // After a load the page is neither dirty nor out of date.
        setDirty(false);
        setOutOfDate(false);
    }

    public void run() {
        super.run();
        loadData();
    }

    public void setLabel(String label) {
        super.setLabel(label);
        // header is null until createVodel has run.
        if (header != null)
            header.setLabel(label);
    }

    /** takes the header keys (id, label, description) of a loaded or saved record; another account's record is browsed */
    public void setRecord(EyeRecord rec) {
        recordData = rec;
        // rec must not be null.
        setRecordId(rec.getId());
        // A record without an account counts as the user's own. It is browsed only when its
        // account differs from the logged in user name.
        browsing = rec.get("account") != null && !rec.get("account").equals(AuthService.get().getUserName());
        if (rec.getLabel() != null) {
            setLabel(rec.getLabel());
            if (summary != null)
                summary.labelBox.setValue(rec.getLabel(), false);
        }
        if (summary != null && rec.getDescription() != null)
            summary.description.setValue(rec.getDescription(), false);
    }

    public boolean shouldSave() {
        // A new record is always saved, even with no edits.
        return isDirty() || isNewRecord();
    }

    public String validate() {
        return validate(getData());
    }

    /** hook: returns an error message, or null when the vodels may be sent */
    public String validate(List<DataVodel> vodels) {
        return null;
    }

    protected void conf(Env env, Mode mode) {
        super.conf(env, mode);
        // The mock.data system property switches to offline mode. Its value names the file to
        // load.
        String mockData = System.getProperty("mock.data");
        if (mockData == null) {
            env.setConnectionService(new ClientConnectionService());
            env.ensureService(new EqClientAuthService());
        } else {
            // offline mode: each reply is the file's record named by the request path
            MockConnectionService mock = new MockConnectionService();
            // The file's "replies" entry must be a list of records, or the cast fails.
            for (Object reply : (List<?>) EyeRecord.load(FileUtil.loadFile(mockData)).require("replies"))
                mock.mockData.put((EyeRecord) reply);
            env.setConnectionService(mock);
            env.ensureService(new MockEqClientAuthService());
        }
        // The rendering, naming and data services are the same in both modes.
        env.setRenderingService(new SwingRenderingService());
        env.setNamingService(new NamingService());
        env.setDataService(new HasAccountDataService());
    }

    protected HeaderVodel createHeader() {
        HeaderVodel v = new HeaderVodel();
        v.setLabel(getLabel());
        return v;
    }

    protected PageSummaryVodel createSummary() {
        return new PageSummaryVodel("");
    }

    /** adds the header and summary; subclasses add their vodels after calling this */
    protected void createVodel() {
        super.createVodel();
        // The header takes getLabel() when created, so a label set before createVodel carries
        // over. Later labels reach it through setLabel.
        header = add(createHeader());
        // Unchecked cast: a subclass whose S is not PageSummaryVodel must override createSummary
        // to return an S.
        summary = add((S) createSummary());
    }

    /** loads the record of this page, or sets up a new one */
    protected void loadData() {
        if (recordData != null) {
            // a record in hand (a launched background backtest) is loaded as it is, as PortfolioPage does
            HasAccountDataService service = HasAccountDataService.get();
            EyeRecord rec = recordData;
            service.ready();
            service.runLazy("init", () -> {
                // setRecord runs inside the lazy task, before doLoad fills the vodels.
                setRecord(rec);
                service.doLoad(rec);
            });
        } else if (getRecordId() != null)
            Env.getDataService().load(getRecordId());
        else
            onNewRecord();
    }

    /** hook: a new, unsaved record */
    protected void onNewRecord() {
    }
}

package eye.vodel.event;

import eye.vodel.Vodel;

/** Tells the views of a vodel that one of its properties, or its data, changed. */
public class VodelRefreshEvent {

    /**
     * The propName for a change of a vodel's data rather than of one property; TableVodel.setTable
     * uses it.
     */
    public static String DATA = "data";

    public interface VodelRefreshHandler {
        void onRefresh(VodelRefreshEvent event);
    }

    public final Vodel source;
    public final String propName;

    public VodelRefreshEvent(Vodel source, String propName) {
        this.source = source;
        this.propName = propName;
    }
}

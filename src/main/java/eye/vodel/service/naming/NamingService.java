package eye.vodel.service.naming;

import eye.service.EyeService;
import eye.util.TypedMap;

/** Holds the namers of the page, by type. */
public class NamingService extends EyeService {

    public final TypedMap<VodelNamer> namers = new TypedMap<>();

    /**
     * A new name no variable of the page uses (the New Tab dialog's when left empty); while the service
     * starts (its locks name it), before its namers are there, its own name.
     */
    @Override
    public String getName() {
        // Namers are kept by type, "Term" for TermNamer.
        TermNamer namer = (TermNamer) namers.get("Term");
        return namer == null ? super.getName() : namer.createName();
    }

    @Override
    protected void init() {
        // After init, getName hands out new term names instead of the service's own name.
        namers.put(new TermNamer());
    }
}

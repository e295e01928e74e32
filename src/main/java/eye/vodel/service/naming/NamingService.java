package eye.vodel.service.naming;

import eye.service.EyeService;
import eye.util.TypedMap;

/** Holds the namers of the page, by type. */
public class NamingService extends EyeService {

    public final TypedMap<VodelNamer> namers = new TypedMap<>();

    @Override
    protected void init() {
        namers.put(new TermNamer());
    }
}

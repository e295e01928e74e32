package eye.prop;

import eye.service.EyeService;

/** Finds the props the editors offer. */
public abstract class EditorPropService extends EyeService {

    /** The prop whose label, or name with spaces for underscores, is phrase; null if none. */
    public abstract Prop getByPhrase(String phrase);
}

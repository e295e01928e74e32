package eye.vodel.common;

import eye.vodel.Vodel;

/** Marks the place of the autosave control on an editor page. */
public class AutosaveVodel extends Vodel {
}

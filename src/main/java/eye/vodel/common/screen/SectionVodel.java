package eye.vodel.common.screen;

import eye.vodel.Vodel;

/** Groups the vodels shown together in one section of a view. */
public class SectionVodel extends Vodel {
}

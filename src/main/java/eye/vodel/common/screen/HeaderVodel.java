package eye.vodel.common.screen;

import eye.vodel.Vodel;

/** The header shown at the top of a page. */
public class HeaderVodel extends Vodel {
}

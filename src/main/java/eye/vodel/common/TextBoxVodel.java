package eye.vodel.common;

import eye.vodel.FieldVodel;

/** A one line text field. */
public class TextBoxVodel extends FieldVodel<String> {
}

package eye.vodel.common;

import eye.vodel.FieldVodel;

/** A plain string value that has no editor of its own. */
public class StringVodel extends FieldVodel<String> {
}

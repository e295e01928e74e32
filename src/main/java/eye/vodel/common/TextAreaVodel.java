package eye.vodel.common;

/** A multi line text field. */
public class TextAreaVodel extends TextBoxVodel {

    /** Hands mouse wheel scrolling on to the enclosing view. */
    public boolean delegateMouseScroll;
}

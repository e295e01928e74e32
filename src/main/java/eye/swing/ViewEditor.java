package eye.swing;

/**
 * Marks the shared editors that S hands out.
 */
public interface ViewEditor {
}

package eye.swing;

/**
 * A component showing a vodel's value that an editor can take over (see S.setEditor).
 */
public interface VodelDisplay {
	/** the display now showing the same vodel, when this one has been replaced */
	VodelDisplay getCurrent();

	/**
	 * The editor currently set on this display.
	 */
	AbstractViewEditor getEditor();

	/**
	 * The vodel whose value this display shows.
	 */
	Object getVodel();
}

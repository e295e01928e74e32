package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * @see AbstractViewEditor where you want focus for major views
 * 
 * @see PageView for a view that has to interface directly with a page
 * 
 */
public abstract class AbstractView<M extends Vodel> extends EyePanel {

	public M vodel;
	protected EyeDock dock;

	/* render a loading label */
	public static JLabel createLoadingLabel() {
		return new JLabel(ImageUtil.getIcon("loading.gif"));
	}

	public static SwingRenderingService getService() {
		return SwingRenderingService.get();
	}

	protected static JComponent renderChild(Vodel vodel) {
		return getService().renderVodel(vodel);
	}

	public AbstractView() {
		this.setBackground(null);
	}

	/* clean up all memory refs */
	public void clear() {
		// Must run on the event dispatch thread because it detaches the view from its Swing
		// parent.
		assert SwingUtilities.isEventDispatchThread();
		JComponent parent = (JComponent) getParent();
		if (parent != null)
			parent.remove(this);
		// The vodel reference is dropped before children are removed, so overrides of removeAll
		// must not rely on it.
		vodel = null;
		removeAll();
		try {
			// Any failure here is rethrown wrapped, and then the widget is not unregistered from
			// the rendering service.
			finalize();
		} catch (Throwable e) {
			throw ExceptionUtil.wrap(e);
		}
		getService().killWidget(this);
	}

	/** called at the end of init for all, and also at other times */
	public abstract void display();

	public EyeDock getDock() {
		return dock;
	}

	public M getVodel() {
		return vodel;
	}

	public void init(M vodel) {
		this.vodel = vodel;
		display();
	}

	/**
	 * remove from screen without attempting to repaint
	 * TODO should be marked for the widget as well. 
	 */
	public void mothBall() {
		if (getParent() != null)
			getParent().remove(this);
	}

	public void report(String msg) {
		ServiceEnv.report(msg);
	}

	public void setDock(EyeDock dock) {
		this.dock = dock;
	}

	@Override
	public String toString() {
		return vodel + "(" + getClass().getSimpleName() + ")";
	}

	/**
	 * return the existing widget for this vodel, rendering it if needed
	 */
	protected JComponent ensureChild(Vodel vodel) {
		// Reuses an already rendered widget so the same vodel is never rendered into two
		// components.
		if (vodel.getWidget() == null)
			return getService().renderVodel(vodel);
		return vodel.getWidget();
	}

	/**
	 * is this vodel associated with an existing linked widget?
	 * 
	 * return that child
	 */
	protected JComponent ensureWidget(Vodel vodel) {
		if (vodel.getWidget() == null)
			return renderChild(vodel);
		return vodel.getWidget();
	}

	protected <P extends PageView> P getPageView() {
		return (P) S.root;
	}

	protected JComponent render(Vodel vodel) {
		try {
			assert vodel != null : "Why are we rendering a null vodel?";
			// Any rendering failure is rethrown with the vodel in the message so the failing node
			// can be identified.
			return ((SwingRenderingService) Env.getRenderingService()).renderVodel(vodel);
		} catch (Throwable e) {
			throw new RuntimeException("Error rendering " + vodel, e);
		}
	}

	protected JComponent renderChild(int index) {
		return getService().renderVodel(vodel.getChild(index));
	}

	/** requires that get already exists */
	protected JComponent renderChild(String get) {
		// Env.require expects the vodel to exist; the assertion also requires it to be a direct
		// child of this view's vodel.
		Vodel toRender = Env.require(get);
		assert toRender.getParent() == vodel : toRender + " should be a child of " + vodel;
		return getService().renderVodel(toRender);
	}

}

package eye.swing;

import com.jidesoft.docking.AutoHideContainer;

import eye.swing.menu.EqMenuBar;
import eye.swing.stock.EditorView;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Base editor that takes over a vodel display while it is being edited.
 *
 * @param <GVodel> the vodel being edited
 * @param <GDisplay> the display the editor is attached to
 */
public abstract class AbstractViewEditor<GVodel extends Vodel, GDisplay extends JComponent & VodelDisplay> extends EyePanel
    implements S.EyeInput {

  protected boolean hideErrorOnNextKey;
  protected boolean finishing;

  public GVodel vodel;
  protected GDisplay display;

  public AbstractViewEditor(final LayoutManager layout) {
    super(layout);
  }

  /**
   * exit out, dont do anything if possible
   */
  @Override
  public void cancel() {
    cleanup();
  }

  /**
   * If the user has clicked within this component, 
   * then dont direct focus and dont finish.
   * 
   * Also ignore clicks on any sub-components of of the display
   *  
   * Dont want to preempt certain sub-components
   */
  public void checkLeftClick(final MouseEvent e) {
    final Component component = e.getComponent();
    if (isChildComponent(component))
      return;

    // Clicks on anonymous inner classes of editor classes are treated as part of an edit and do
    // not drop focus.
    if (component.getClass().toString().contains("Editor$"))
      return;

    if (component instanceof VodelDisplay)
      return;
    if (component instanceof JLabel) {
      final JLabel label = (JLabel) component;
      if (label.getLabelFor() instanceof JLabelDisplay)
        return;
    }

    if (ignoreLeftClick(component))
      return;

    if (e.isConsumed())
      return;

    Log.config("Switched focus to null due to mouse click:" + component, "focus");
    // Clearing the editor through S is what ends this edit on an outside click.
    S.setEditor(null);
  }

  /** finish */
  public final boolean finish() {
    return finish(false);
  }

  /**
   * Finishes the edit, ignoring re-entrant calls while a finish is in progress.
   * 
   * @return true if we really did finish
   * 
   */
  @Override
  public final boolean finish(final boolean forced) {
    assert vodel != null;
    try {
      Log.fine("Start Finish:" + forced, "term.render");
      // guard against re-entrant finishing
      if (finishing) {
        Log.config("Interupted finishing", "focus");
        return false;
      }
      finishing = true;
      if (!isGoodVodel()) {
        Log.info(this + " is no longer visible or valid, so skipping finish", "focus");
        // An invalid vodel skips doFinish but still falls through to cleanup, and true is
        // returned.
        finishing = false;
      } else {
        doFinish();
      }
    } catch (final Throwable e) {
      // On a forced finish every exception is swallowed and cleanup still runs, so the editor
      // always closes.
      if (forced) {
        if ((e instanceof UserException) && ((UserException) e).expected)
          ; //nothing to report
        else
          Log.warning("Had to ignore exception because of forced finish of " + this, e);
      } else if (UserException.isExpected(e)) {
        if (e.getCause() instanceof UserException)
          reportKey("<HTML>" + e.getMessage() + "<br><i>" + e.getCause().getMessage());
        else
          reportKey(e.getMessage());
        // Expected user errors keep the editor open with focus so the input can be corrected;
        // cleanup is not run.
        requestFocus();

        finishing = false;
        return false;
      } else {
        Log.severe(toPrettyContext(), e);
        if (e.getMessage() == null)
          SwingRenderingService.get().report("Sorry, could not understand your last command well enough");
        else
          SwingRenderingService.get().report(e.getMessage());
        // launchUndo always throws Interupt, so the return below is never reached; finishing has
        // already been reset there.
        launchUndo();

        return false;
      }
    }
    cleanup();

    return true;
  }

  public GDisplay getDisplay() {
    return display;
  }

  /** an editor is always considered dirty */
  @Override
  public boolean isDirty() {
    return true;
  }

  public boolean isFinishing() {
    return finishing;
  }

  public boolean isLive() {
    return vodel.isLive();
  }

  @Override
  public final void report(final String string) {
    SwingRenderingService.get().report(string);

    // clean up the editor if it is no longer showing
    if (!isShowing()) {
      // If the editor is no longer on screen the report would be its last action, so it tears
      // itself down here.
      cleanup();
    }
  }

  /** 
   * reports the message and marks it to be hidden on the next key stroke
   *
   */
  public final void reportKey(final String string) {
    report(string);
    hideErrorOnNextKey = true;
  }

  @Override
  public abstract void requestFocus();

  public void setDisplay(final GDisplay display) {
    Log.config("Set editor for " + display, "focus");
    assert display != null;
    // The display must also implement VodelDisplay with a non-null vodel; doBegin runs only after
    // both fields are set.
    vodel = (GVodel) ((VodelDisplay) display).getVodel();
    assert vodel != null;
    this.display = display;
    assert display != null;
    doBegin();
  }

  public String toHandle() {
    return toString();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * make sure focus of this editor is done, and also, any dangling logic 
   */
  protected void cleanup() {
    try {
      if (Log.isConfig("focus"))
        Log.config("Exit Editor for " + display, "focus");
      doCleanup();
      S.clearFocus();
    } catch (final Throwable e) {
      Log.severe(e);
    } finally {
      // Reset in finally so a failing doCleanup cannot leave later finish calls rejected as
      // re-entrant.
      finishing = false;
    }
  }

  protected abstract void doBegin();

  protected abstract void doCleanup();

  protected abstract void doFinish();

  /** 
   * whether a click on this component or one of its parents should be ignored
   */
  protected boolean ignoreLeftClick(final Component comp) {
    // menus, auto-hide containers and the Tools tree (whose nodes go into the open editor, ConciergeView) never end the edit
    if ((comp instanceof EqMenuBar) || (comp instanceof JMenuItem))
      return true;
    if (comp instanceof AutoHideContainer || comp == S.getConciergeTree())
      return true;

    // Walks up the parent chain, so a click inside any menu or auto-hide container is ignored.
    if (comp.getParent() != null)
      return ignoreLeftClick(comp.getParent());
    return false;
  }

  protected boolean isChildComponent(final Component component) {
    if (SwingUtilities.isDescendingFrom(component, this)
        || SwingUtilities.isDescendingFrom(component, display))
      return true;

    return false;
  }

  /**
   * whether the vodel is still live and part of the current page
   */
  protected boolean isGoodVodel() {
    // The vodel must still belong to the current page; after a page switch the edit is dropped
    // instead of applied.
    return ((vodel != null) && vodel.isLive() && vodel.isDescendantOf(Env.getPage()));
  }

  /**
   * schedules an undo and interrupts the current finish
   */
  protected void launchUndo() {
    final EditorView view = (EditorView) S.root;
    finishing = false;
    // The undo is queued to run later rather than now, so it happens after the current finish has
    // unwound.
    new LazyAction() {
      @Override
      public void run() {
        view.undo();
      }
    };
    throw new Interupt("Triggered undo");
  }

  private String toPrettyContext() {
    try {
      final StringBuilder sb = new StringBuilder();
      sb.append("While finishing " + toHandle() + " with :");
      if (vodel != null) {
        sb.append("\n\ttarget:");
        vodel.toPrettyString("\n\t\t", sb);
        if (vodel.getParent() != null) {
          sb.append("\n\tparent:");
          vodel.getParent().toPrettyString("\n\t\t", sb);
        }
      }
      sb.append("\n\t Tab:");
      // Assumes a docker with an active frame; any failure here falls back to the plain handle.
      S.docker.getActiveFrame().vodel.toPrettyString("\n\t\t", sb);
      return sb.toString();
    } catch (final Throwable t) {
      Log.severe(t);
      return toString();
    }
  }
}

/*
 * Makes a term button draggable as a move: the first drag motion after a press captures the event
 * and starts the export, with a translucent snapshot of the button as the drag image. The handler
 * serves as its own Transferable, answering only termFlavor with the button's vodel, and getTerm
 * reads that term back on the drop side.
 */
package eye.swing.term.widget;

import eye.swing.EyeButton;
import eye.util.ExceptionUtil;
import eye.vodel.term.TermVodel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags the term of a TermButton: dragging the button starts the drag, showing the button at the
 * given opacity. The handler is also the transferable, offering the term in termFlavor.
 */
@SuppressWarnings("serial")
public abstract class AbstractTermTransferHandler extends TransferHandler implements Transferable {
	public static final DataFlavor termFlavor = new DataFlavor(TermVodel.class, "term");

	protected final EyeButton button;
	private final float opacity;
	/**
	 * The mouse event that started the current drag; it is null until the first drag after a
	 * press, which keeps later motion events from starting the drag again.
	 */
	private MouseEvent drag;

	public AbstractTermTransferHandler(EyeButton button, float opacity) {
		this.button = button;
		this.opacity = opacity;
		MouseAdapter starter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				drag = null;
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (drag == null) {
					drag = e;
					doStartDrag();
				}
			}
		};
		button.addMouseListener(starter);
		button.addMouseMotionListener(starter);
	}

	protected void doStartDrag() {
		// The button needs a nonzero size, as BufferedImage rejects zero dimensions; with opacity
		// 0.5 the snapshot is painted half transparent.
		BufferedImage image = new BufferedImage(button.getWidth(), button.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		button.paint(g);
		g.dispose();
		setDragImage(image);
		exportAsDrag(button, drag, MOVE);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return this;
	}

	public TermVodel getTerm(TransferSupport support) {
		try {
			return (TermVodel) support.getTransferable().getTransferData(termFlavor);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { termFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return termFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// Requires the button to be a TermButton; the vodel is read at transfer time, not at drag
		// start.
		return ((TermButton) button).getVodel();
	}
}

/*
 * A tool tip whose text sits in a wrapping, read-only text area styled from the look and feel's
 * tool tip colours, font and border; setTipText keeps the area's text in step.
 */
package eye.swing.term.widget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ToolTipUI;

/**
 * Tool tip that wraps its text at a fixed width.
 */
@SuppressWarnings("serial")
public class JMultiLineToolTip extends JToolTip {
	private final int width;
	private final JTextArea area = new JTextArea();

	public JMultiLineToolTip(int width) {
		this.width = width;
		setOpaque(true);
		setBackground(UIManager.getColor("ToolTip.background"));
		setBorder(UIManager.getBorder("ToolTip.border"));
		area.setFont(UIManager.getFont("ToolTip.font"));
		area.setForeground(UIManager.getColor("ToolTip.foreground"));
		setLayout(new BorderLayout());
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setOpaque(false);
		add(area);
	}

	/** the text area paints the text; the UI only fills the background */
	@Override
	public void updateUI() {
		setUI(new ToolTipUI() {
		});
	}

	@Override
	public void setTipText(String tipText) {
		super.setTipText(tipText);
		area.setText(tipText);
	}

	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		// Setting the area's width before asking its height makes it wrap at that width. With
		// width 300 and 4-pixel side insets it wraps at 292, and the tip is that tall plus the
		// vertical insets.
		area.setSize(width - insets.left - insets.right, Short.MAX_VALUE);
		return new Dimension(width, area.getPreferredSize().height + insets.top + insets.bottom);
	}
}

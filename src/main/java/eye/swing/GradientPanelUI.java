package eye.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Panel UI that fills the panel with a vertical gradient from top to bottom colour. Shared
 * templates are copied per panel, as the gradient follows each panel's height.
 */
public class GradientPanelUI extends BasicPanelUI {
	private final Color top, bottom;
	public Paint gradient;

	public GradientPanelUI(Color top, Color bottom) {
		this.top = top;
		this.bottom = bottom;
		setHeight(1);
	}

	public GradientPanelUI copy() {
		return new GradientPanelUI(top, bottom);
	}

	public void setHeight(int height) {
		// At least 1, so the gradient's end point never equals its start, even for a zero-height
		// panel.
		gradient = new GradientPaint(0, 0, top, 0, Math.max(1, height), bottom);
	}

	@Override
	public void update(Graphics g, JComponent c) {
		// Rebuilt on each paint to the panel's current height; gradient then holds the last panel
		// painted.
		setHeight(c.getHeight());
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(gradient);
		g2.fillRect(0, 0, c.getWidth(), c.getHeight());
		paint(g, c);
	}
}

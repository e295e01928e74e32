/*
 * Builds titled borders on JideTitledBorder in the application's style; every constructor sets the
 * title color, and those without a border argument draw a LineBorder.
 */
package eye.util.swing;

import com.jidesoft.swing.JideTitledBorder;

import eye.swing.ColorService;
import eye.swing.Styles;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class EyeTitledBorder extends JideTitledBorder{

	// convenience constructor for the default case
	public EyeTitledBorder(String title) {
		super(new LineBorder(ColorService.label), title);		 
		setTitleColor(ColorService.label);
		setTitleFont(Styles.Fonts.block);		 
	}
	
	public EyeTitledBorder(String title, Border inBorder, Color labelColor) {
		super(inBorder, title);
		setTitleColor(labelColor);
	}
	public EyeTitledBorder(String title, Border inBorder, Font font, Color labelColor) {
		this(title, inBorder, labelColor);
		setTitleFont(font);
	}
	
	public EyeTitledBorder(String title, Color borderColor, int borderWidth) {
		super(new LineBorder(borderColor, borderWidth), title);		 
		setTitleColor(borderColor);
	}
	
	public EyeTitledBorder(String title, Font font) {
		this(title);
		setTitleFont(font);
	}
	public EyeTitledBorder(String title, Font font, Color labelColor) {
		this(title, font);
		setTitleColor(labelColor);
	}
}

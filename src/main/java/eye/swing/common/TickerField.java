/*
 * Abstract labeled text field where tickers are typed as a comma-separated list. update resolves
 * each symbol through TickerService, hands each match to addTicker and clears the text. It runs on
 * Enter, Tab, focus loss, a left click outside the field, and finish. Messages go to the owner
 * dialog when there is one, and otherwise to the rendering service.
 */
package eye.swing.common;

import com.jidesoft.swing.LabeledTextField;

import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.util.StringUtil;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public abstract class TickerField extends LabeledTextField implements S.EyeInput {
    public EyeDialog owner;
    /**
     * Page that was current at construction; update does nothing once that page stops running.
     */
    private int pageHash;

    public TickerField(EyeDialog owner) {
        this.owner = owner;
        this.pageHash = Env.getPageHash();
        getTextField().addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                S.setFocus(TickerField.this);
            }

            @Override
            public void focusLost(FocusEvent e) {
                update();
            }

        });
        setBackground(Color.white);
        getTextField().setFont(Styles.Fonts.input);
        getLabel().setFont(Styles.Fonts.input);
        setFont(Styles.Fonts.input);
        setHintText("<HTML><table><tr><td>" + Styles.Fonts.s4("GE") + "</td></table>");
        setBorder(new LineBorder(ColorService.alertBorder));
        getTextField().addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent e) {
                S.docker.hideAlert();
                // Any unmodified key clears the previous message before Enter or Tab commits the
                // text.
                if (!KeyStrokeUtil.hasModifier(e)) {
                    report(null);
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_ENTER:
                            update();
                            e.consume();
                            break;
                        case KeyEvent.VK_TAB:
                            update();
                            e.consume();
                            break;
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }
        });
        setColumns(20);
    }

    public abstract void addTicker(TickerService.Ticker ticker);

    @Override
    public void cancel() {
    }

    @Override
    public void checkLeftClick(MouseEvent e) {
        // Clicks inside the field are ignored; a click elsewhere commits, and on success focus
        // returns to the frame and the editor is cleared.
        if (SwingUtilities.isDescendingFrom(e.getComponent(), this))
            return;
        if (update()) {
            S.frame.requestFocus();
            S.setEditor(null);
        }
    }

    @Override
    public boolean finish(boolean b) {
        // update is evaluated first, so it runs even when b is true.
        return update() || b;
    }

    @Override
    public boolean isDirty() {
        return true;
    }

    @Override
    public boolean isFinishing() {
        return false;
    }

    @Override
    public boolean isLive() {
        return owner == null || owner.isActive();
    }

    @Override
    public void requestFocus() {
        getTextField().requestFocus();
    }

    public boolean update() {
        // Returns false without touching the text when the page is gone; empty text counts as
        // success.
        if (!Env.isRunning(pageHash))
            return false;
        String text = getText();
        if (StringUtil.isEmpty(text))
            return true;
        text = text.trim().toLowerCase();
        // Splits on commas with any spaces around them: "GE , ibm,,msft" becomes "ge", "ibm", ""
        // and "msft", and the empty piece is skipped.
        for (String symbol : text.split(" *[,] *")) {
            if (!StringUtil.isEmpty(symbol)) {

                TickerService.Ticker ticker = TickerService.get().guessTicker(symbol);
                // The first unknown symbol stops the loop: symbols before it are already added,
                // the text stays as typed, and false is returned.
                if (ticker == null) {
                    report(symbol + " is not a known ticker");
                    return false;
                } else {

                    addTicker(ticker);
                }
            }
        }
        setText("");
        return true;
    }

    protected void report(String message) {
        // Without an owner, a null message, used to clear, is ignored.
        if (owner == null) {
            if (message != null) {
                SwingRenderingService.get().report(message);
            }
        } else {
            owner.report(message);
        }

    }
}

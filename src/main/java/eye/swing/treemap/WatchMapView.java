/*
 * A ticker map that builds its tree with WatchTreeMapModel. On a watchlist page, its popup also
 * gets the ticker's note and buttons that send a signal or edit the note. Loading the note and
 * sending a signal run as ServerWorker tasks, while the note dialog and its save run directly in
 * the click handler.
 */
package eye.swing.treemap;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.WatchMapVodel;
import eye.page.stock.WatchlistPage;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.EyeButton;
import eye.swing.ServerWorker;
import eye.swing.widget.MigPanel;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

/** the watched tickers of a page */
@SuppressWarnings("serial")
public class WatchMapView extends TickerMapView<WatchMapVodel> {

	@Override
	protected TickerTreeMapModel createModel() {
		// display builds its treemap through this hook.
		return new WatchTreeMapModel(this);
	}

	/** the map colour of the ticker with this row id, null if it has no score */
	public Color getTableRowColor(Integer id) {
		Object score = getSource().getValueById(id, "score");
		// A missing or non-numeric score gives null rather than a colour.
		return score instanceof Number ? getColor(((Number) score).doubleValue()) : null;
	}

	/** on a watchlist the popup also shows the ticker's note and offers a buy or sell signal and a note */
	@Override
	public EyeMap setValue(TableModel model, int row) {
		EyeMap point = super.setValue(model, row);
		TickerService.Ticker ticker = TickerService.get().getTickerById((String) point.get("TickerId"));
		// Other pages, and ids that TickerService does not know, keep the plain popup from the
		// superclass.
		if (!(Env.getPage() instanceof WatchlistPage) || ticker == null)
			return point;
		Long watchlistId = Env.getPage().getRecordId();
		// The pick id is used when the row has one, else the row id.
		Object pick = point.containsKey("PickId") ? point.get("PickId") : point.get(TickerService.ROW_ID);
		JLabel note = new JLabel(ticker.getNote() == null ? " " : "Note: " + ticker.getNote());
		// With no cached note, the label shows a blank until the server's note arrives, and done
		// also caches that note on the ticker.
		if (ticker.getNote() == null)
			new ServerWorker() {
				String text;

				@Override
				protected void doInBackground() {
					text = HasAccountDataService.get().getNote(ticker.getId());
				}

				@Override
				protected void done() {
					ticker.notes = text;
					if (text != null)
						note.setText("Note: " + text);
				}
			}.execute();
		MigPanel actions = new MigPanel();
		actions.add(note, "span, wrap");
		for (Signal signal : Signal.values())
			actions.add(new EyeButton(signal == Signal.buy ? "Buy signal" : "Sell signal") {
				@Override
				public void actionPerformed(ActionEvent e) {
					new ServerWorker() {
						@Override
						protected void doInBackground() {
							// the reply's userMessage is shown as every reply's is
							HasAccountDataService.get().processSignal(watchlistId, signal,
									ticker.getSymbol(), ticker.getLabel(), NumberUtil.toLong(pick));
						}
					}.execute();
				}
			}.asCompact());
		actions.add(new EyeButton("Note...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String text = JOptionPane.showInputDialog(this, "Note on " + ticker.getLabel(), ticker.getNote());
				// A cancelled dialog returns null and saves nothing.
				if (text != null) {
					HasAccountDataService.get().saveNote(ticker, text);
					note.setText("Note: " + text);
				}
			}
		}.asCompact());
		popup.panel.add(actions, BorderLayout.SOUTH);
		popup.panel.revalidate();
		return point;
	}

	public String toPrettyString() {
		return toString();
	}
}

package eye.swing.pick;

import eye.page.stock.WatchlistPage;
import eye.swing.stock.EditorView;

/** view of a watchlist page */
public class WatchlistView extends EditorView<WatchlistPage> {
}

package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the stand-in server (standin.PlayServer): the wiki's admin pages the client reads (-Dwiki.url). The sorting
 * ranges page (admin/property-sorting-ranges) holds #sorting-table and #regex-table, rows of three cells (names,
 * label, lower bound; a block's later rows leave the names empty), in the shape TickerSorterService reads. The
 * bands of the price columns are the quintiles of the last closes and volumes held; ranks, out of 100, go by 20.
 */
class WikiPages {
	private final Store store;

	WikiPages(Store store) {
		this.store = store;
	}

	String page(String path) {
		if (!path.equals("admin/property-sorting-ranges"))
			throw new PlayServer.Reply(404, "No wiki page " + path);
		StringBuilder sorting = new StringBuilder(), regex = new StringBuilder();
		for (String column : new String[] { Prices.CLOSE, Prices.VOLUME }) {
			List<Double> last = new ArrayList<>();
			synchronized (store) {
				for (String id : store.prices.ids())
					last.add(store.prices.column(id, column).lastEntry().getValue());
			}
			Collections.sort(last);
			String prefix = column.equals(Prices.CLOSE) ? "$" : "";
			double[] from = new double[5];
			for (int i = 1; i < 5; i++)
				from[i] = round(last.get(i * last.size() / 5));
			for (int i = 0; i < 5; i++) {
				String label = i == 0 ? "Up to " + prefix + format(from[1])
						: i == 4 ? prefix + format(from[4]) + " and up" : prefix + format(from[i]) + " to " + prefix + format(from[i + 1]);
				row(sorting, i == 0 ? column : "", label, from[i]);
			}
		}
		for (int rank = 0; rank < 100; rank += 20) {
			row(sorting, rank == 0 ? "Market_Rank" : "", rank + " to " + (rank + 20), rank);
			row(regex, rank == 0 ? ".*_Rank" : "", rank + " to " + (rank + 20), rank);
		}
		return "<html><body><h1>Property sorting ranges</h1>" + table("sorting-table", sorting) + table("regex-table", regex)
				+ "</body></html>";
	}

	private static String table(String id, StringBuilder rows) {
		return "<table id=\"" + id + "\"><tr><th>Names</th><th>Label</th><th>From</th></tr>" + rows + "</table>";
	}

	private static void row(StringBuilder sb, String names, String label, double from) {
		sb.append("<tr><td>").append(names).append("</td><td>").append(label).append("</td><td>").append(from).append("</td></tr>");
	}

	/** to two significant digits */
	private static double round(double value) {
		double scale = Math.pow(10, Math.floor(Math.log10(value)) - 1);
		return Math.round(value / scale) * scale;
	}

	private static String format(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}
}

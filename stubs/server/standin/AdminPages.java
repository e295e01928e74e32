package standin;

import eye.EyeConstants;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the admin side of the play service: AdminControl/checkStatus, a text built from the
 * stand-in's state, and the home listing of an admin account in superAdminMode, which holds every
 * account's records (which Records then opens).
 */
class AdminPages {
	private final Store store;
	private final Date started = new Date();

	AdminPages(Store store) {
		this.store = store;
	}

	@SuppressWarnings("unchecked")
	private List<EyeRecord> accounts() {
		return (List<EyeRecord>) store.data.require("accounts");
	}

	String checkStatus() {
		StringBuilder sb = new StringBuilder("<HTML><b>Stand-in server status</b><br>up since " + started);
		synchronized (store) {
			sb.append("<br>records: " + ((List<?>) store.data.require("records")).size());
			sb.append("<br>remote log reports: " + store.remoteLogs.size());
			for (EyeRecord account : accounts())
				sb.append("<br>" + account.getName() + ": " + ((EyeTable) store.home(account.getName()).require("home")).getRowCount()
						+ " records in home, " + ((EyeTable) store.backtestList(account.getName()).require("listings")).getRowCount()
						+ " backtests waiting");
		}
		return sb.toString();
	}

	static boolean superAdmin(PlayServer.Call call) {
		return "true".equals(call.params.get("superAdminMode")) && Boolean.TRUE.equals(call.account.get("adminAccount"));
	}

	/** the user's home; with superAdminMode, an admin's holds the other accounts' records too */
	EyeRecord home(PlayServer.Call call) {
		EyeRecord reply = store.home(call.user());
		if (!superAdmin(call))
			return reply;
		EyeTable home = (EyeTable) reply.require("home");
		synchronized (store) {
			for (EyeRecord account : accounts())
				if (!account.getName().equals(call.user())) {
					EyeTable other = (EyeTable) store.home(account.getName()).require("home");
					for (int i = 0; i < other.getRowCount(); i++)
						if (!EyeConstants.GLOBAL.equals(other.getValueAt(i, "account")))
							home.addRow(other.getRow(i));
				}
		}
		return reply;
	}
}

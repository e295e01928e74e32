package standin;

import eye.transfer.EyeRecord;

/**
 * Stand-in for the notices the play service adds to page replies (load, update, backtest, save):
 * `play-version` from -Dstandin.play-version and, when -Dstandin.user-warning-message is set, that
 * warning. The client alerts once when the version is above its own.
 */
class VersionNotice {
	static Object stamp(String path, Object answer) {
		if (answer instanceof EyeRecord && path.matches(".*Control/(load|update|backtest|save)")) {
			EyeRecord page = (EyeRecord) answer;
			String version = System.getProperty("standin.play-version"), warning = System.getProperty("standin.user-warning-message");
			if (version != null)
				page.set("play-version", Double.parseDouble(version));
			if (warning != null)
				page.set("user-warning-message", warning);
		}
		return answer;
	}
}

/*
 * Holds application-wide settings as public statics: string keys and labels, date formats, version
 * figures and the locations of the local data directory. The static block calls init when the
 * class loads, which fills the reference dates and parses VERSION into VERSION_NUM. Most paths
 * derive from getEqDir, which picks the location once from the user's home and the platform and
 * then caches it.
 */
package eye;

import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Constants used by equihack
 */
public class EyeConstants {
	
	public static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);  
	public static DateFormat fileDateExt = new SimpleDateFormat("MM-dd-m-s");
	
	public static String GLOBAL = "Global";
	public static String VERSION = "7.0";
	private static String EQ_DIR; // do not use this directly, see getEqDir()
	public static Date firstDate;
	public static Date FIRST_PUBLIC_DATE;
	
	public static double VERSION_NUM; // VERSION parsed as a number
	
	public static String SORT_BY = "customGroup";
	public static String SORT_BY_MAX = "customGroupMax";
	public static String SORT_BY_LIST = "customGroupList";
	public static String CUSTOM_SIZE = "customSize";
	public static String CUSTOM_GROUP_SECTOR = "Sector";
	public static String UNUSED = "default";
	public static String CUSTOM_SIZE_EQUALS = "equal";
	
	public static final String REF_REBALANCE = "ref-rebalance";
	public static final String REF_GAIN = "ref-stop_gain";
	public static final String REF_STOP = "ref-stop_loss";
	public static final String TRADING_COST = "trading-cost";
	public static final String TRADING_MODEL = "tradingModel";
	public static final String MAX_HOLDINGS = "max-holdings"; 
	
	public static final String BACKTEST_DATE_KEY = "date-started";
	public static final String BACKTEST_EMAIL = "ui-backtest-email";
	public static final String TIMEOUT_MESSAGE = "Your query is now being run in the background. Try back in 10 minutes to see if it is finished.";
	public static final String WARNING_MESSAGE = "user-warning-message";
	public static final String DEFAULT_OUTLAWED = "defaultOutlawed";
	
	public static final String CLIENT_TASK_ID = "client-task-id";
	public static String BACKTEST_TABLE_NAME = "backtest-table";
	
	static {
		// Static initializers run in textual order, and this block comes after VERSION is
		// assigned, so init can parse it. Moving the block above VERSION would hand null to
		// parseDouble.
		init();
	}
	
        /**
         * Directory for batch captures
         */
        public static Path getCapturePath() {
                // Appends /batch/capture to the data directory string, which Paths.get then parses
                // for the current platform.
                return Paths.get(getEqDir()+"/batch/capture");
        }
        
        /**
         * (private) Directory to store reports that are saved locally 
         */
        public static Path getReportPath() {
                return Paths.get(getEqDir()+"/report");
        }
	
		public static String getEqDir() {
			// Computed on the first call and cached in EQ_DIR. If StringUtil.isEmpty reports
			// user.home as empty, the working directory "." is used instead. On Mac the result is
			// a sandboxed container path under home; elsewhere it is a hidden folder under home.
			if (EQ_DIR == null) {
				String userPath = System.getProperty("user.home");
				if (StringUtil.isEmpty(userPath)) userPath = ".";
				if (FileUtil.isMac())
					EQ_DIR = userPath + "/Library/Containers/quantdesk.example.QuantDesk/Data/Library/Application Support/QuantDesk"; 
				else
					EQ_DIR = userPath + "/.quantdesk";
			 
			}
			return EQ_DIR;
		}
		public static File getHelpCssFile() {
			return new File(getEqDir() + "/help.css");
		}
		
		public static String getMsg(String msg, Object... args) {
			// Uses printf-style formatting: getMsg("%d rows in %s", 3, "list") returns "3 rows in
			// list".
			return new Formatter().format(msg, args).toString();
		}
		

		/**
		 * On Mac this returns the same directory as getEqDir. Elsewhere it returns a visible
		 * folder under user.home ending in a slash, which is built on each call and not cached.
		 */
		public static String getPublicEqDir() {
			String userPath = System.getProperty("user.home");
			// on Mac this is the private (sandboxed) directory
			if (FileUtil.isMac())
				return getEqDir();
				
			return userPath + "/Quant Desk/";
		}
		public static void init() {
			// Only the year, month and day are set on the calendar from DateUtil.getPureCal; its
			// other fields stay as that method left them.
			Calendar cal = DateUtil.getPureCal();
			cal.set(Calendar.YEAR, 1973);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 2);
			firstDate = cal.getTime();
			FIRST_PUBLIC_DATE = DateUtil.parseUserDate("1-4-1995");
			VERSION_NUM = Double.parseDouble(VERSION);
		}
		
		/**
		 * True when the resolved data directory path contains a fixed marker, ignoring case, so
		 * the result follows user.home and the platform.
		 */
		public static boolean isEmily() {
			return (StringUtils.containsIgnoreCase(getEqDir(), "devuser"));
		}
		
		/**
		 * Consistent descriptions of sim/ally.
		 */
		public static class Brokerage {
			public static final String SIMULATOR = "Simulator";
			public static final String ALLY = "Ally Invest";
		}
		
		/**
		 * The status codes are distinct ints but not a run: 3 is unused and they are not declared
		 * in numeric order, so compare against the constants rather than ranges.
		 */
		public static class Membership {
			public static final int STATUS_UNKNOWN = 0;
			public static final int STATUS_ACTIVE = 1;
			public static final int STATUS_CANCELED = 2;
			public static final int STATUS_PAUSED = 4;
			public static final int STATUS_ERROR = 7;
			public static final int STATUS_PENDING_ACTIVATION = 6;
			public static final int STATUS_PENDING_CANCELLATION = 9;
			public static final int STATUS_EXPIRED = 8;
			public static final int STATUS_OVERDUE = 5;

		}
		
		

}

/*
 * Only string key constants, for following and homework metadata; with no behaviour here, how
 * values under these keys are stored and read rests with the code that uses them.
 */
package eye;

/**
 * Meta-data about a symbol -- is it outlawed, trials, homeworks..
 *
 */
public class EyeMetaInfo {
	public static final String FOLLOW = "meta-follow-with-sim";
	public static final String FOLLOW_POS_SIZE = "meta-follow-pos-size";
	/**
	 * Unlike the other keys, this one has no meta- prefix.
	 */
	public static final String SERVER_FOLLOW_LAST_UPDATE = "follow-last-update";
	public static final String IGNORE_CASH = "meta-ignore-cash";
	public static final String OUTLAWED = "meta-outlawed";
	
	//homeworks
	public static final String HOMEWORK_GRADE = "meta-homework-grade";
	public static final String EVAL_START_DATE = "meta-eval-start-date";
	public static final String EVAL_END_DATE = "meta-eval-end-date";
	public static final String REPORT_TICKERS = "meta-report-tickers";
	public static final String CLASS_FOLIO_KEY = "meta-class-folio-key";
	
}

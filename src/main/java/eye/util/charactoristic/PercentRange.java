package eye.util.charactoristic;

/** documents that a value (or a method's result) is in percent: 5 means +5% */
public @interface PercentRange {
}

package eye.util.charactoristic;

/** documents that a value (or a method's result) is a growth factor: 1.05 means +5% */
public @interface GeoRange {
}

package eye.util.charactoristic;

/** marks a vodel whose data comes from a live source and is kept in sync after a load */
public interface HasDataSource {
}

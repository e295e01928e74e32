package eye.util;

/** a view whose content can be exported as html */
public interface HasHtmlModel {

	String toHtml();
}

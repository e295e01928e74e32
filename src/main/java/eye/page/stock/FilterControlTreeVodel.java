package eye.page.stock;

/** the tools tree of the filter pages */
public class FilterControlTreeVodel extends ToolTreeVodel {
}

package eye.page.stock;

import eye.vodel.FieldVodel;

/** the security currently looked at, as a ticker id */
public class SecVodel extends FieldVodel<String> {

    public SecVodel(String name, boolean local) {
        // The caller fixes at construction whether the field is local.
        setName(name);
        setLocal(local);
    }
}

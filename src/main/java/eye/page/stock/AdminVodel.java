package eye.page.stock;

import eye.vodel.Vodel;

/** admin section of the account page */
public class AdminVodel extends Vodel {

    public AdminVodel() {
        // The section is named "admin".
        setName("admin");
    }
}

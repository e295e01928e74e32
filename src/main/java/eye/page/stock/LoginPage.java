package eye.page.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.EqClientAuthService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.SwingRenderingService;
import eye.util.LoginEx;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockDataService;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** asks for the user name and password, then opens the page that asked for the login */
public class LoginPage extends PageVodel {

    /** log in with a TradeKing account (argument "tradeking" or -Dtradeking.login=default) */
    public static boolean USE_TRADE_KING = false;

    /**
     * Shown above the fields when not null.
     */
    private final String message;
    private final PageVodel next;

    public LoginPage(String message, PageVodel next) {
        this.message = message;
        this.next = next;
        setName("Login");
        setLabel("Login");
    }

    public void run() {
        try {
            Env.setPage(this);
        } catch (LoginEx e) {
            // no user yet: the form below supplies one
        }
        // The dialog is shown on the Swing event thread, after Env.setPage returns.
        SwingUtilities.invokeLater(this::showForm);
    }

    protected void conf(Env env, Mode mode) {
        super.conf(env, mode);
        // Unlike HasAccountPage, mock.data is not consulted, so the login always uses a client
        // connection.
        env.setConnectionService(new ClientConnectionService());
        env.ensureService(new EqClientAuthService());
        env.setRenderingService(new SwingRenderingService());
        env.setDataService(new MockDataService());
    }

    private void showForm() {
        // Prefilled with the current user name.
        JTextField user = new JTextField(AuthService.get().getUserName(), 20);
        JPasswordField password = new JPasswordField(20);
        JPanel form = new JPanel(new GridLayout(0, 1));
        if (message != null)
            form.add(new JLabel(message));
        form.add(new JLabel(USE_TRADE_KING ? "TradeKing user name" : "User name"));
        form.add(user);
        form.add(new JLabel("Password"));
        form.add(password);
        int choice = JOptionPane.showConfirmDialog(null, form, "Login", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (choice != JOptionPane.OK_OPTION)
            System.exit(0);
        AuthService auth = AuthService.get();
        // The user name is trimmed, the password is not.
        auth.setUserName(user.getText().trim());
        auth.setPassword(new String(password.getPassword()));
        // the home page's env then starts a new auth service, which checks the login with the
        // server (off the event thread)
        ServiceEnv.get().removeService(auth);
        // A fresh instance of the page that asked is run off the event thread. The old instance is
        // not reused.
        ServiceEnv.submit(() -> next.newInstance().run());
    }
}

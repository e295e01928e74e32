/*
 * Builds the account settings dock. It holds an e-mail checkbox kept in step with its vodel in
 * both directions, the rendered brokerage, tear sheet and join-course controls, and, for admin
 * users only, a panel of admin actions. Each admin action is a button from addCall that gathers
 * its string fields in a dialog. The trimmed values are passed, in the order the fields are
 * listed, to a lambda that calls AccountDataService.
 */
package eye.swing.stock;

import eye.client.connection.ClientResponse;
import eye.page.stock.AccountDataService;
import eye.page.stock.AccountPage;
import eye.page.stock.AccountSummaryVodel;
import eye.service.AuthService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.FileUtil;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/** view of the account page: alerts, brokerage, default tear sheet, Save; for admins the admin calls */
public class AccountView extends HasAccountView<AccountPage> {

	@Override
	public void customizeToolBar(eye.swing.strack.EyeToolBar toolBar) {
		// Only Save is added, since super.customizeToolBar is not called.
		toolBar.add(createSaveButton());
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		AccountSummaryVodel summary = vodel.summary;
		MigPanel settings = new MigPanel();
		// A null setting shows as unchecked.
		JCheckBox sendEmail = new JCheckBox(summary.sendEmail.getLabel(), Boolean.TRUE.equals(summary.sendEmail.getValue()));
		// The checkbox writes the vodel, and the vodel's change handler writes the checkbox back.
		// setSelected fires no action event, so the two do not loop.
		sendEmail.addActionListener(e -> summary.sendEmail.setValue(sendEmail.isSelected(), true));
		summary.sendEmail.addValueChangeHandler(e -> sendEmail.setSelected(Boolean.TRUE.equals(summary.sendEmail.getValue())));
		settings.addLine(sendEmail);
		settings.addLine(render(summary.brokerage));
		settings.addLine(render(summary.tearSheet));
		settings.addLine(render(summary.joinCourse));
		if (AuthService.isAdminUser())
			settings.addLine(createAdminPanel());
		S.docker.north("Account", null, settings);
	}

	/** AdminVodel's calls, each answered with the server's message */
	private JComponent createAdminPanel() {
		MigPanel admin = new MigPanel();
		admin.setBorder(javax.swing.BorderFactory.createTitledBorder("Admin"));
		addCall(admin, "Add account", new String[] { "Name", "Label", "Description", "Password" },
				v -> AccountDataService.get().addAccount(v[0], v[1], v[2], v[3]));
		addCall(admin, "Delete account", new String[] { "Name" }, v -> AccountDataService.get().deleteAccount(v[0]));
		addCall(admin, "Available records", new String[] { "Type" },
				v -> AccountDataService.get().getAvailableRecords(v[0], new ClientResponse() {
					@Override
					public void onComplete(EyeRecord response) {
						// the reply's userMessage is shown as every reply's is
					}
				}));
		addCall(admin, "Import object from file", new String[] { "Type" }, v -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Import object from file");
			// A cancelled chooser imports nothing. The typed type must match an EyeType constant
			// name exactly, or valueOf throws IllegalArgumentException.
			if (chooser.showOpenDialog(S.root) == JFileChooser.APPROVE_OPTION)
				AccountDataService.get().importObject(EyeType.valueOf(v[0]), FileUtil.load(chooser.getSelectedFile()));
		});
		addCall(admin, "Rename category", new String[] { "Category", "New name" },
				v -> AccountDataService.get().renameCat(v[0], v[1]));
		// With no fields, addCall skips the dialog and runs the lambda at once, so this
		// confirmation is the only prompt.
		addCall(admin, "Reset database", new String[0], v -> {
			if (SwingRenderingService.get().confirmDialog("Reset database", "Reset the database?"))
				AccountDataService.get().resetDB();
		});
		return admin;
	}

	/** a button asking for the fields, then making the call */
	private void addCall(MigPanel panel, String label, String[] fields, Consumer<String[]> call) {
		panel.add(new EyeButton(label) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A call with no fields receives the same empty array that was passed in.
				if (fields.length == 0) {
					call.accept(fields);
					return;
				}
				new EyeDialog() {
					JTextField[] values = new JTextField[fields.length];

					@Override
					protected JComponent createContent() {
						setTitle(label);
						cur = new MigPanel();
						for (int i = 0; i < fields.length; i++)
							values[i] = addTextField(fields[i], "");
						return cur;
					}

					@Override
					protected boolean run() {
						// The values keep the order of the fields, so for Rename category v[0] is
						// the category and v[1] is the new name.
						String[] v = new String[fields.length];
						for (int i = 0; i < v.length; i++)
							v[i] = values[i].getText().trim();
						call.accept(v);
						return true;
					}
				}.display();
			}
		}.asRaised());
	}
}

/*
 * Lists the files of the current page's autosave folder, newest first, and on confirm loads the
 * selected one into the page's fields through HasAccountDataService, then marks the page dirty and
 * out of date. createContent fills the list that run reads, so it must run first.
 */
package eye.swing.stock;

import eye.EyeConstants;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.HasAccountPage;
import eye.swing.EyeDialog;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.FileUtil;
import eye.vodel.page.Env;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

/** lets the user load one of the page's autosaved records (see HasAccountDataService.autosave) */
public class AutosaveDialog extends EyeDialog {

  private JList<File> files;

  @Override
  protected JComponent createContent() {
    setTitle("Restore autosave");
    HasAccountPage page = (HasAccountPage) Env.getPage();
    // A null result becomes an empty list, so the dialog opens with nothing to pick.
    List<File> saved = FileUtil.listOnlyFiles(EyeConstants.getEqDir() + "/autosave/" + page.dataPath);
    if (saved == null)
      saved = new java.util.ArrayList<File>();
    // Descending modification time: files modified at 200 and 100 are listed as 200, then 100.
    saved.sort(Comparator.comparingLong(File::lastModified).reversed());
    files = new JList<File>(saved.toArray(new File[0]));
    cur = new MigPanel();
    addInstructions("Newest first. The page takes the values of the saved file.");
    cur.add(new JScrollPane(files), new CC().newline().spanX().grow());
    return cur;
  }

  @Override
  protected boolean run() {
    File file = files.getSelectedValue();
    // With nothing selected it reports and returns false without loading anything.
    if (file == null) {
      report("Select a file to restore");
      return false;
    }
    EyeRecord record = EyeRecord.load(FileUtil.load(file));
    HasAccountPage page = (HasAccountPage) Env.getPage();
    HasAccountDataService.get().populateFields(record);
    page.setDirty(true);
    page.setOutOfDate(true);
    return true;
  }
}

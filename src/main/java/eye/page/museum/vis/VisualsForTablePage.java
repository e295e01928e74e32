/*
 * Demo page that loads a table from a YAML resource into a TableVodel and colors each row by its
 * Gender column: blue for "Female" and red for any other value.
 */
package eye.page.museum.vis;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;

import eye.service.ConnectionService;
import eye.transfer.EyeTableModel;
import eye.util.InputStreamUtil;
import eye.vodel.common.TableVodel;

import java.awt.Color;

public class VisualsForTablePage extends VisualsPage {

  public static void main(String... args) {
    new VisualsForTablePage().run();
  }
  TableVodel vodel;

  public VisualsForTablePage() {
    setName("TableVisuals");
  }

  @Override
  protected void createVodel() {
    final String yaml = InputStreamUtil.loadResource(this, "YamlTableModel.txt");
    final EyeTableModel modelSource =
        new EyeTableModel(ConnectionService.loadTable(yaml));
    vodel = new TableVodel("Hello", modelSource);
    vodel.style = new StyleModel() {
      // The Gender column index is looked up once, when the style model is created, and reused for
      // every cell.
      int genderIndex = modelSource.findColumn("Gender");
      CellStyle female = new CellStyle();
      {
        female.setBackground(Color.blue);
      }
      CellStyle male = new CellStyle();
      {
        male.setBackground(Color.red);
      }

      @Override
      public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // The style depends only on the row, so every cell in a row gets the same color.
        final String g = (String) vodel.getSource().getValueAt(rowIndex, genderIndex);
        // Any value other than "Female", including "Male", gets the red style.
        if (g.equals("Female"))
          return female;
        else
          return male;
      }

      @Override
      public boolean isCellStyleOn() {
        return true;
      }

    };
    add(vodel);
  }
}

/*
 * Checks two static helpers of HttpConnectionService. createParams turns name and value pairs into
 * a map of strings, dropping null values and formatting dates with DateUtil.serverFormat.
 * getAction reduces a control address to an action name.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.util.DateUtil;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class HttpConnectionServiceTest {

   @Test
   public void createParams() {
      Date date = new Date();
      Map<String, String> params = HttpConnectionService.createParams("id", 7L, "skip", null, "type", EyeType.macro,
            "date", date);

      // "skip" is missing because its value was null. 7L becomes "7" and EyeType.macro becomes
      // "macro".
      assertEquals(Map.of("id", "7", "type", "macro", "date", DateUtil.serverFormat.format(date)), params);
   }

   @Test
   public void getAction() {
      // FormulaControl/update gives "formula-update" with the query dropped, while
      // AccountControl/getHome gives just "getHome".
      assertEquals("formula-update", HttpConnectionService.getAction("https://host/play/prod/FormulaControl/update?id=1"));
      assertEquals("getHome", HttpConnectionService.getAction("https://host/play/prod/AccountControl/getHome"));
   }
}

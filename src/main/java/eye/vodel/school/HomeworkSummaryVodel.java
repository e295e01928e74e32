/*
 * A homework's summary: the pick filter summary plus a checkbox for hiding trading rules.
 */
package eye.vodel.school;

import eye.page.stock.PickFilterSummaryVodel;
import eye.vodel.common.CheckBoxVodel;

public class HomeworkSummaryVodel extends PickFilterSummaryVodel {

    public CheckBoxVodel hideTradingRules = add(new CheckBoxVodel("hideTradingRules",
            "Hide trading rules"));
}

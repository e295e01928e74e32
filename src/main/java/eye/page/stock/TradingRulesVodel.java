/*
 * Groups the settings a backtest trades by. These are three formula refs (rebalance, stop loss and
 * stop gain), a ref to a trading model, a max holdings box and a trading cost number. Each field
 * is named by a constant from EyeConstants.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.transfer.EyeType;
import eye.vodel.Vodel;
import eye.vodel.common.IntBoxVodel;
import eye.vodel.common.NumberVodel;

/** the rules a backtest trades by */
public class TradingRulesVodel extends Vodel {

    public RefVodel rebalance;
    public RefVodel stopLoss;
    public RefVodel stopGain;
    public RefVodel tradingModel;
    public IntBoxVodel maxHoldings;
    public NumberVodel tradingCost;

    public TradingRulesVodel() {
        setName("trading");
        rebalance = add(createRule(EyeConstants.REF_REBALANCE, "Rebalance"));
        stopLoss = add(createRule(EyeConstants.REF_STOP, "Stop loss"));
        stopGain = add(createRule(EyeConstants.REF_GAIN, "Stop gain"));
        // Built directly, unlike the three rules, because it refers to trading model records, not
        // macros.
        tradingModel = add(new RefVodel(EyeConstants.TRADING_MODEL, EyeType.tradingModel));
        tradingModel.setLabel("Trading model");
        maxHoldings = add(new IntBoxVodel(EyeConstants.MAX_HOLDINGS, "Max holdings", 0));
        // NumberVodel is given its name and label after construction, as price is in OrderVodel.
        tradingCost = add(new NumberVodel());
        tradingCost.setName(EyeConstants.TRADING_COST);
        tradingCost.setLabel("Trading cost");
    }

    /**
     * Makes a labelled ref to a macro record, the type that all three rule refs share.
     */
    private RefVodel createRule(String name, String label) {
        RefVodel rule = new RefVodel(name, EyeType.macro);
        rule.setLabel(label);
        return rule;
    }
}

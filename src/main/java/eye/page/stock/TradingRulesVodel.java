package eye.page.stock;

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
        rebalance = add(createRule("ref-rebalance", "Rebalance"));
        stopLoss = add(createRule("ref-stop_loss", "Stop loss"));
        stopGain = add(createRule("ref-stop_gain", "Stop gain"));
        tradingModel = add(new RefVodel("ref-trading_model", EyeType.tradingModel));
        tradingModel.setLabel("Trading model");
        maxHoldings = add(new IntBoxVodel("max_holdings", "Max holdings", 0));
        tradingCost = add(new NumberVodel());
        tradingCost.setName("trading_cost");
        tradingCost.setLabel("Trading cost");
    }

    private RefVodel createRule(String name, String label) {
        RefVodel rule = new RefVodel(name, EyeType.macro);
        rule.setLabel(label);
        return rule;
    }
}

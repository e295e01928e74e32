package eye.client.yaml;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

/**
 * The strategy (the root terms) of a page, held in the record as EyeData "strategy". The layout of
 * the root terms inside that EyeData is not known from the client code.
 */
public class StrategyDatum extends WidgetDatum<StrategyVodel> {

   /** adds the root terms of another record's strategy, naming its main term name */
   public static void mergeInRootTerm(StrategyVodel strategy, EyeData data, String name) {
      throw new UnsupportedOperationException("StrategyDatum.mergeInRootTerm");
   }

   /** writes one root term of the strategy into the record */
   public static void saveRootTerm(StrategyVodel strategy, EyeRecord record, RootTermVodel root) {
      throw new UnsupportedOperationException("StrategyDatum.saveRootTerm");
   }

   public StrategyDatum() {
      super(StrategyVodel.class);
   }

   @Override
   public void load(StrategyVodel vodel, Object value) {
      throw new UnsupportedOperationException("StrategyDatum.load");
   }

   @Override
   protected Object getValue(StrategyVodel vodel) {
      throw new UnsupportedOperationException("StrategyDatum.getValue");
   }
}

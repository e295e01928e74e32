package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;

/** Knows the special variables (e.g. close-atr) that the server computes itself. */
public class SpecialVarService extends EyeService {

  public SpecialVarService() {
    globalService = true;
  }

  public static SpecialVarService get() {
    return ServiceUtil.reqService(SpecialVarService.class);
  }

  /** the type of the special variable, or null if the name is not special */
  public EyeType getSpecialType(String name) {
    throw new UnsupportedOperationException("SpecialVarService.getSpecialType");
  }

  @Override
  protected void init() {
  }
}

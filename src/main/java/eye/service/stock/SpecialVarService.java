package eye.service.stock;

import eye.prop.Prop;
import eye.prop.PropLookupService;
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
    // the server computes the values it offers as props; a variable named as one is special
    Prop prop = PropLookupService.get().getProp(name);
    if (prop == null)
      return null;
    switch (prop.opType) {
    case boolOp:
      return EyeType.Boolean;
    case numOp:
      return EyeType.Float;
    case dateOp:
      return EyeType.Date;
    case stringOp:
      return EyeType.String;
    // Any other type, i.e. wildcardOp, maps to EyeType.Op.
    default:
      return EyeType.Op;
    }
  }

  @Override
  protected void init() {
  }
}

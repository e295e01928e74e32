package eye.vodel.term;

import eye.service.EyeService;
import eye.util.NamedMap;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.List;

/** All operators by name, starting with those the client knows (Ops). */
public class OpService extends EyeService {

    /**
     * The service must be registered in the current Env.
     */
    public static OpService get() {
        return Env.get().requireService(OpService.class);
    }

    /**
     * Filled once in init from Ops.builtIns.
     */
    public NamedMap<Operator> allOperators;

    /** The operators users may pick. */
    public List<Operator> getUserList() {
        // Hidden operators are still listed here. TermSuggestor skips them.
        List<Operator> list = new ArrayList<>();
        for (Operator op : allOperators)
            if (op.isUserOp())
                list.add(op);
        return list;
    }

    @Override
    protected void init() {
        allOperators = new NamedMap<>();
        for (Operator op : Ops.builtIns())
            allOperators.put(op);
    }
}

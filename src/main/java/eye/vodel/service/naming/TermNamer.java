/*
 * Names the current environment's terms. A non-local term gets a name built from its value handle
 * or operator name, normalized to a lowercase variable name. Fallback names take the form var0,
 * var1 and so on. Every candidate is checked with Env.get().contains and changed until it is free.
 */
package eye.vodel.service.naming;

import eye.prop.NameInfo;
import eye.prop.Prop;
import eye.vodel.page.Env;
import eye.vodel.term.ImportProp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

public class TermNamer extends VodelNamer<TermVodel> {

    public static TermNamer get() {
        return (TermNamer) Env.getNamingService().namers.require("Term");
    }

    public int nonLocalCount;

    public String createName() {
        // Starts at -1 because createNameHelper increments before use, so the first candidate is
        // var0.
        nonLocalCount = -1;
        String s = createNameHelper();
        assert s != null;
        return s;
    }

    @Override
    public void createName(TermVodel term) {
        if (term.isLocal()) {
            return;
        }
        term.setName(genName(term));
    }

    public String createNameHelper() {
        nonLocalCount++;
        String attempt = "var" + nonLocalCount;
        if (Env.get().contains(attempt)) {
            return createNameHelper();
        }
        return attempt;
    }

    public String genName(TermVodel term) {
        String attempt = null;

        if (term instanceof ValueTermVodel) {
            ValueTermVodel value = (ValueTermVodel) term;
            Object proxy = value.getValue();
            if (proxy instanceof ImportProp) {
                // An imported prop gets a _ref suffix on its handle, so handle pe becomes pe_ref
                // before normalizing.
                attempt = value.getHandle() + "_ref";
            } else if (proxy instanceof Prop) {
                attempt = value.getHandle();
            }
        } else {
            String opName = term.op.getName();
            // A one-character operator name is replaced by the operator's first alias when it has
            // aliases.
            if (opName.length() == 1 && term.op.getAliases() != null) {
                opName = term.op.getAliases()[0];
            }
            attempt = opName + "_term";
        }
        if (attempt != null) {
            return normalize(attempt);
        } else {
            return createNameHelper();
        }
    }

    public String normalize(String in) {
        // Example: "PE Ratio_q1" lowercases to "pe ratio_q1", the space becomes _ and _q1 is
        // dropped, giving pe_ratio.
        String out = in.toLowerCase();
        // runs of anything but letters, digits and _ become a single _
        out = out.replaceAll("[^a-z0-9_]+", "_");
        // drop period markers such as _q[0-8], _t12m and _y[0-8]
        out = out.replaceAll("_q[0-8]", "");
        out = out.replaceAll("_t12m", "");
        out = out.replaceAll("_y[0-8]", "");
        if (!NameInfo.var.matches(out)) {
            // fall back when the result is not a valid variable name
            out = "var1";
        }
        // make sure we have unique name
        int i = 1;
        // Suffixes count from 2: if pe_ratio is taken, the loop tries pe_ratio_2, then pe_ratio_3.
        String orig = out;
        while (Env.get().contains(out)) {
            out = orig + "_" + (++i);
        }
        return out;
    }

}

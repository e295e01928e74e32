package eye.vodel.service.naming;

import eye.util.HasType;
import eye.vodel.Vodel;

/**
 * Gives names to vodels of one kind; registered in the NamingService under its type, the class
 * name without "Namer" (TermNamer is "Term").
 */
public abstract class VodelNamer<T extends Vodel> implements HasType {

    public abstract void createName(T vodel);

    @Override
    public String getType() {
        // replace removes every "Namer" in the class name, e.g. "TermNamer" gives "Term".
        return getClass().getSimpleName().replace("Namer", "");
    }
}

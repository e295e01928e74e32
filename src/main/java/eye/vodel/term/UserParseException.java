package eye.vodel.term;

import eye.util.UserException;

/** Text the user typed could not be understood; the message is meant for the user. */
public class UserParseException extends UserException {

    public UserParseException(String message) {
        // Both constructors pass true to UserException, as the other user-facing errors here do.
        super(message, true);
    }

    public UserParseException(String message, Throwable cause) {
        super(message, cause, true);
    }
}

/*
 * Checked exception built from a message, a cause, or both, so callers must catch it or declare
 * it.
 */
package at.syvefen.NgMPPS.FeasibilityRepair;

public class NotEnoughTimeslotsException extends Exception {

	private static final long serialVersionUID = 4205243307394354927L;

	public NotEnoughTimeslotsException(String message) {
		super(message);
	}

	public NotEnoughTimeslotsException(Throwable cause) {
		super(cause);
	}

	public NotEnoughTimeslotsException(String message, Throwable cause) {
		super(message, cause);
	}

}

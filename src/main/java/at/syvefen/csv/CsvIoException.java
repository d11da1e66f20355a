/*
 * Unchecked exception that the csv reader and rows throw to wrap I/O and reflection failures.
 */
package at.syvefen.csv;

public class CsvIoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CsvIoException() {
		super();
	}

	public CsvIoException(String message) {
		super(message);
	}

	/**
	 * The message is taken from the cause's toString.
	 */
	public CsvIoException(Throwable cause) {
		super(cause);
	}

	public CsvIoException(String message, Throwable cause) {
		super(message, cause);
	}

}

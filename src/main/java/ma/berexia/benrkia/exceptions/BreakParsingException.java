package ma.berexia.benrkia.exceptions;

/**
 * Stops a parse on purpose once enough has been read.
 */
public class BreakParsingException extends Exception {

	public BreakParsingException(String message) {
		super(message);
	}
}

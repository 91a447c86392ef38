package ma.berexia.benrkia.helpers;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Runs before a sheet's rows are converted; options[0] names the target.
 */
@FunctionalInterface
public interface Middleware {

	void apply(Object... options) throws IOException, NoSuchAlgorithmException;
}

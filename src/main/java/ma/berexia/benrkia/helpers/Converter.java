package ma.berexia.benrkia.helpers;

import java.io.IOException;
import java.util.List;

/**
 * Writes rows of a sheet; options[0] names the target.
 */
@FunctionalInterface
public interface Converter {

	boolean apply(List<String> rows, Object... options) throws IOException;
}

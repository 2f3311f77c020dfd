/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.match;

import de.zalronix.contex.data.match.Request;
import de.zalronix.contex.data.match.Response;

/** Looks values up fuzzily in the reference data of a master. */
public interface IFuzzyMatcherEngine {

    Response search(Request request) throws Exception;
}

/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.service.fuzzy;

import de.zalronix.contex.data.match.Request;
import de.zalronix.contex.data.match.Response;
import de.zalronix.contex.interfaces.match.IFuzzyMatcherEngine;

/**
 * Client of the engine's fuzzy matcher. The stand-in engine holds no reference data, so a search
 * finds nothing: the response carries no match.
 */
public class FuzzyMatcherClient implements IFuzzyMatcherEngine {

    public Response search(Request request) {
        return new Response();
    }
}

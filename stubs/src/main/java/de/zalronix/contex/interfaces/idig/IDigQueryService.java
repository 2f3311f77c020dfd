/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.idig;

/** Searches the document index of a master. */
public interface IDigQueryService {
}

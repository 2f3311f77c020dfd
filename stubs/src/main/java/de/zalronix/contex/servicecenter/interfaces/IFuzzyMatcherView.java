/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

/** The fuzzy matcher tab of the service center. */
public interface IFuzzyMatcherView {

    void dispatch(String command);
}

/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

/** The document pool tab of the service center. */
public interface IDesignerPoolView {

    void dispatch(String command);
}

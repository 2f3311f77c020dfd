/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

/** Controller of the service center window. */
public interface IServiceCenterController {

    void notify(Object object);

    void dispatch(String command);
}

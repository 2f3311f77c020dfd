/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

/** The monitoring tab of the service center. */
public interface IMonitoringContainerView {
}

/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designerreport;

/** A designer process as listed in the process reports. */
public interface ProcessWrapper {
}

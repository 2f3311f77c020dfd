/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designerreport;

import java.io.Serializable;

/** Where the designer's process reports read and write their data. */
public interface IContexDataHandler extends Serializable {
}

/*
 * Concrete wrapper that takes a RawTableMD's name, key, columns and primary key from it.
 */
package de.zalronix.mediatrix.db.metadata.impl.forwarding;

import de.zalronix.mediatrix.db.metadata.RawTableMD;

public class ForwardingRawTableMD extends AbstractForwardingRawTableMD<RawTableMD> {

    public ForwardingRawTableMD(RawTableMD target) {
        super(target);
    }
}

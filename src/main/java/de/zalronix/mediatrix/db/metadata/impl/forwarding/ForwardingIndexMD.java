/*
 * Wraps an IndexMD, taking name, key and columns from the target and adding nothing.
 */
package de.zalronix.mediatrix.db.metadata.impl.forwarding;

import de.zalronix.mediatrix.db.metadata.IndexMD;

public class ForwardingIndexMD extends AbstractForwardingEntityWithColumnsMD<IndexMD> implements IndexMD {

    public ForwardingIndexMD(IndexMD target) {
        super(target);
    }
}

/*
 * Holds a wrapped metadata entity and forwards name and key to it, so a subclass can replace
 * getName alone.
 */
package de.zalronix.mediatrix.db.metadata.impl.forwarding;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.HasEntityName;

public abstract class AbstractForwardingHasEntityName<TargetType extends HasEntityName> implements HasEntityName {

    /**
     * Subclasses forward all their getters through this field.
     */
    protected final TargetType target;

    public AbstractForwardingHasEntityName(TargetType target) {
        this.target = target;
    }

    @Override
    public EntityName getName() {
        return target.getName();
    }
    
    @Override
    public Object getKey() {
        // The key still comes from the target when a subclass overrides getName.
        return target.getKey();
    }
}

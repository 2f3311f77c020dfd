/*
 * Gives an entity's name and the key that collections index it by.
 */
package de.zalronix.mediatrix.db.metadata;

public interface HasEntityName {

	public EntityName getName();

	public Object getKey();

}

/*
 * Stateless singleton function that copies any ColumnMD into a new DefaultColumnMD through that
 * class's copy constructor.
 */
package de.zalronix.mediatrix.db.metadata.functor;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;

public enum NewDefaultColumnMD implements Function < ColumnMD, DefaultColumnMD> {

	INSTANCE;

	@Override
	public DefaultColumnMD apply(ColumnMD input) {
		return new DefaultColumnMD(input);
	}

}

/*
 * Passes both mapper calls on to a target mapper, so subclasses need to override only what they
 * change.
 */
package de.zalronix.mediatrix.db.columntype.mapper;

import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

/**
 * Vorlage für einen ColumnTypeMapper, der alle Aufrufe zum Ende seiner Wrapper-Kette durchwinkt.
 */
public class ForwardingColumnTypeMapper implements ColumnTypeMapper {

	private final ColumnTypeMapper target;
	
	public ForwardingColumnTypeMapper(ColumnTypeMapper typeMapper) {
		this.target = getRealTarget(typeMapper);
	}
	
	/**
	 * When it wraps another forwarding mapper, it takes that mapper's target instead. Chains thus
	 * collapse to the innermost mapper that does not forward, and overrides in the wrapped
	 * forwarding mapper are not consulted.
	 */
	private ColumnTypeMapper getRealTarget(ColumnTypeMapper typeMapper) {
		if (typeMapper instanceof ForwardingColumnTypeMapper) {
			return ((ForwardingColumnTypeMapper) typeMapper).target;
		}
		return typeMapper;
	}
	
	@Override
	public String getDbTypeName(ColumnMD columnMD) {
		return target.getDbTypeName(columnMD);
	}

	@Override
	public ColumnTypeConversion getTypeConversion(ColumnMD oldMD, ColumnMD newMD) {
		return target.getTypeConversion(oldMD, newMD);
	}

}

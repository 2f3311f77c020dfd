/*
 * Builds database type names, with an optional size put in place of a %s placeholder.
 */
package de.zalronix.mediatrix.db.columntype;

import org.apache.commons.lang.StringUtils;

public final class DbColumnTypeBuilder {
	
	private final String sizedPrefix;
	private final String sizedSuffix;
	private final String defaultSized;

	/**
	 * The name is fixed, and any size is ignored; the name may be null, as it is for UNKNOWN.
	 */
	public DbColumnTypeBuilder(String typeName) {
		this.sizedPrefix = this.sizedSuffix = null;
		this.defaultSized = typeName;
	}

	public DbColumnTypeBuilder(String typeNameFormat, long defaultSize) {
		this(typeNameFormat, String.valueOf(defaultSize));
	}

	public DbColumnTypeBuilder(String typeNameFormat, String defaultSize) {
		// Limit 2 splits only at the first %s, so "varchar(%s)" gives the prefix "varchar(" and
		// the suffix ")", and a default of 255 makes "varchar(255)".
		final String[] splitted = typeNameFormat.split("%s", 2);
		if (splitted.length < 2) {
			throw new IllegalArgumentException("TypeNameFormat \"" + typeNameFormat + "\" doesn't contain a placeholder for the size");
		}
		sizedPrefix = splitted[0];
		sizedSuffix = splitted[1];
		this.defaultSized = toTypeNameWithSize(defaultSize);
	}
	
	public String toTypeName() {
		return defaultSized;
	}
	
	public String toTypeNameWithSize(long size) {
		return toTypeNameWithSize(String.valueOf(size));
	}
	
	public String toTypeNameWithSize(String size) {
		// A fixed-name builder, or a blank size, falls back to the default name.
		if (sizedPrefix == null || StringUtils.isBlank(size)) {
			return defaultSized;
		}
		return sizedPrefix + size.trim() + sizedSuffix;
	}

}

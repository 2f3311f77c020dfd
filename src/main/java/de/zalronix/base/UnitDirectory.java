package de.zalronix.base;

/**
 * Holds the unit information of each thread; a new thread starts with a copy of its creator's.
 */
public final class UnitDirectory {

    private static final UnitDirectory INSTANCE = new UnitDirectory();

    private final InheritableThreadLocal<UnitInfo> unitInfo = new InheritableThreadLocal<UnitInfo>() {
        @Override
        protected UnitInfo initialValue() {
            return new UnitInfo();
        }

        @Override
        protected UnitInfo childValue(UnitInfo parentValue) {
            return parentValue == null ? null : parentValue.copy();
        }
    };

    private UnitDirectory() {
    }

    public static UnitDirectory getInstance() {
        return INSTANCE;
    }

    public UnitInfo getUnitInfo() {
        return unitInfo.get();
    }

    /** Forgets the current thread's unit; the thread falls back to the default unit. */
    public void removeUnitInfo() {
        unitInfo.remove();
    }
}

/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.execution;

/** Holds the execution context of the current thread; threads started from it inherit it. */
public final class ExecutionContextHolder {

    private static final ThreadLocal<ExecutionContext> CONTEXT = new InheritableThreadLocal<ExecutionContext>() {
        @Override
        protected ExecutionContext initialValue() {
            return new ExecutionContext();
        }
    };

    private ExecutionContextHolder() {
    }

    public static ExecutionContext get() {
        return CONTEXT.get();
    }
}

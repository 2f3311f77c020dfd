/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.noa.frame;

/** Runs instead of an office command. */
public interface IDispatchDelegate {
}

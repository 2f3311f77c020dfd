/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.application;

/** Information about an installed office application. */
public interface ILazyApplicationInfo {
}

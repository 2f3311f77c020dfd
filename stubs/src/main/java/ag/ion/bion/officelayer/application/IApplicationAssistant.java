/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.application;

/** Finds the office applications installed on this machine. */
public interface IApplicationAssistant {

    ILazyApplicationInfo[] getLocalApplications() throws Exception;
}

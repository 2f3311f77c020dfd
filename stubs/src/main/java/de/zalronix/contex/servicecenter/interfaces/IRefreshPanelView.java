/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

/** The panel above a view that offers its refresh controls. */
public interface IRefreshPanelView {
}

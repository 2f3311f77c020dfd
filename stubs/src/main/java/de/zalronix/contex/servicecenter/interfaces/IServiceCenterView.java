/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

import java.awt.Component;
import java.util.Observer;

/** The service center window: a frame of tabs. */
public interface IServiceCenterView extends Observer {

    void addComponent(String title, Component component);

    void removeComponent(String title);

    void removeComponent(Component component);
}

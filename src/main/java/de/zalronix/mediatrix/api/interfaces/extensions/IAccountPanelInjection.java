package de.zalronix.mediatrix.api.interfaces.extensions;

import javax.swing.JComponent;

/** Extra rows (label left, field right) that an extension adds to the panel of an object, e.g. an account. */
public interface IAccountPanelInjection<T> {

    void init(T target);

    void commit(T target);

    int getComponentsCount();

    JComponent getLeftComponent(int position);

    JComponent getRightComponent(int position);

    /** Tries the entered account with the protocol and shows the result. */
    void accountTest(String protocoll);
}

/* Stand-in for the combo-box tools library (outside code): the model of a CCBox. */
package de.zalronix.tools.ccbox;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/** A combo box model holding the given items in their order. */
public class CCBoxModel<E> extends DefaultComboBoxModel<E> {

    private static final long serialVersionUID = 1L;

    public CCBoxModel(List<E> items) {
        super(new Vector<E>(items));
    }
}

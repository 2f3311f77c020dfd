package de.zalronix.mediatrix.client.util;

import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.PermissionProfile;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/** Checkbox of the permission editor: shows and changes one right (key and id) in a permission profile. */
public class PermissionJCheckBox extends JCheckBox {

    private static final long serialVersionUID = 1L;

    private final PermissionProfile profile;
    private final Permission permission;

    /** A global right or one bound to an id (0 = global). */
    public PermissionJCheckBox(String label, PermissionProfile profile, String key, int id, boolean enabled) {
        super(label);
        this.profile = profile;
        this.permission = new Permission(key, true, id);
        setSelected(profile != null && profile.getAllPermissions().contains(permission));
        setEnabled(enabled);
        setOpaque(false);
        // ticking (by the user or by setSelected) grants the right in the profile, clearing takes it
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (PermissionJCheckBox.this.profile == null) {
                    return;
                }
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    PermissionJCheckBox.this.profile.add(permission);
                } else {
                    PermissionJCheckBox.this.profile.getAllPermissions().remove(permission);
                }
            }
        });
    }

    /** A right in the scope "projekt" or "teilprojekt", bound to that project's or subproject's id. */
    public PermissionJCheckBox(String label, PermissionProfile profile, String key, int id, String scope, boolean enabled) {
        this(label, profile, key, id, enabled);
        setToolTipText(scope + " " + id);
    }

    public String getKey() {
        return permission.getTerm();
    }
}

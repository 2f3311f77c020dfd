/*
 * getViewFilter hands out new instances of the private ViewFilter, so callers reach it only
 * through IViewFilter. ViewFilter is a plain Serializable bean holding ids, name, group, the
 * mandatory and active flags and a list of definition strings.
 */
package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.interfaces.IViewFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Creates the view filters of projects and subprojects. */
public final class ViewFilterFactory {

    private ViewFilterFactory() {
    }

    /** @return a new, empty view filter */
    public static IViewFilter getViewFilter() {
        // Each call returns a new object: the ids are 0, both flags false, name and group null,
        // and the definitions list is empty.
        return new ViewFilter();
    }

    /** A view filter as it is stored with a project or subproject and sent to the client. */
    private static final class ViewFilter implements IViewFilter, Serializable {

        private static final long serialVersionUID = 1L;

        private int id;
        private String name;
        private String group;
        private int projectId;
        private int subprojectId;
        private boolean mandatory;
        private boolean active;
        /**
         * Starts as an empty list rather than null, so a new filter's definitions can be iterated
         * or added to at once; setDefinitions stores the given reference as it is, null included.
         */
        private List<String> definitions = new ArrayList<String>();

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public int getProjectId() {
            return projectId;
        }

        public void setProjectId(int projectId) {
            this.projectId = projectId;
        }

        public int getSubprojectId() {
            return subprojectId;
        }

        public void setSubprojectId(int subprojectId) {
            this.subprojectId = subprojectId;
        }

        public boolean isMandatory() {
            return mandatory;
        }

        public void setMandatory(boolean mandatory) {
            this.mandatory = mandatory;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * Returns the held list itself, so a caller's changes to it change the filter.
         */
        public List<String> getDefinitions() {
            return definitions;
        }

        public void setDefinitions(List<String> definitions) {
            this.definitions = definitions;
        }
    }
}

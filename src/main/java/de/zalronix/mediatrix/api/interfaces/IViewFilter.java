/*
 * Describes the view filter contract that ViewFilterFactory's private ViewFilter implements: id,
 * name, group, project and subproject ids, the mandatory and active flags and the list of
 * definition strings.
 */
package de.zalronix.mediatrix.api.interfaces;

import java.util.List;

/** A view filter of a project or subproject with its definitions. */
public interface IViewFilter {

    List<String> getDefinitions();

    String getGroup();

    int getId();

    String getName();

    int getProjectId();

    int getSubprojectId();

    boolean isMandatory();

    void setGroup(String group);

    void setId(int id);

    void setMandatory(boolean mandatory);

    void setActive(boolean active);

    void setDefinitions(List<String> definitions);

    void setName(String name);

    void setProjectId(int projectId);

    void setSubprojectId(int subprojectId);
}

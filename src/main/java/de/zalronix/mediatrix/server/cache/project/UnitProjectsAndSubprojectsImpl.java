/*
 * Turns the loaded project and subproject lists into two immutable maps keyed by id; both are
 * built once in the constructor and returned unchanged by the getters.
 */
package de.zalronix.mediatrix.server.cache.project;

import com.google.common.collect.ImmutableMap;

import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.SubprojectInfo;

import java.util.List;
import java.util.Map;

class UnitProjectsAndSubprojectsImpl implements UnitProjectsAndSubprojects {
    private final Map<Integer, ProjectInfo> projectMap;
    private final Map<Integer, SubprojectInfo> subprojectMap;

    public UnitProjectsAndSubprojectsImpl(List<ProjectInfo> projects, List<SubprojectInfo> subprojects) {
        projectMap = buildProjectMap(projects);
        subprojectMap = buildSubprojectMap(subprojects);
    }

    /**
     * Entries keep list order. ImmutableMap.Builder.build throws IllegalArgumentException if two
     * projects share an id, so the constructor fails rather than keeping one of them. An empty
     * list gives an empty map.
     */
    private static Map<Integer, ProjectInfo> buildProjectMap(List<ProjectInfo> projects) {
        ImmutableMap.Builder<Integer, ProjectInfo> builder = new ImmutableMap.Builder<Integer, ProjectInfo>();
        for (ProjectInfo project : projects) {
            builder.put(project.getId(), project);
        }
        return builder.build();
    }

    /**
     * Same rules as buildProjectMap: ids must be unique within the subproject list.
     */
    private static Map<Integer, SubprojectInfo> buildSubprojectMap(List<SubprojectInfo> subprojects) {
        ImmutableMap.Builder<Integer, SubprojectInfo> builder = new ImmutableMap.Builder<Integer, SubprojectInfo>();
        for (SubprojectInfo subproject : subprojects) {
            builder.put(subproject.getId(), subproject);
        }
        return builder.build();
    }

    @Override
    public Map<Integer, ProjectInfo> getProjectMap() {
        return projectMap;
    }

    @Override
    public Map<Integer, SubprojectInfo> getSubprojectMap() {
        return subprojectMap;
    }

}

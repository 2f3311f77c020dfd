/*
 * Read-only view of one unit's projects and subprojects, each held in a map keyed by id.
 */
package de.zalronix.mediatrix.server.cache.project;

import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.SubprojectInfo;

import java.util.Map;

import javax.annotation.Nonnull;

public interface UnitProjectsAndSubprojects {
    @Nonnull
    Map<Integer, ProjectInfo> getProjectMap();

    @Nonnull
    Map<Integer, SubprojectInfo> getSubprojectMap();
}

package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Campaign;

import java.util.List;

/** Client API: Campaigns of a project or subproject. */
public interface ICCampaign {

    List<Campaign> loadCampaignFromProject(int projectId);

    List<Campaign> loadCampaignFromSubproject(int subprojectId);
}

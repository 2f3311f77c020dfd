package de.zalronix.mediatrix.api.client;

/** The client API: one accessor per area; the client program implements it and hands it to API.setClientAPI. */
public interface IClientAPI {

    ICConnection getConnectionAPI();

    ICOperator getOperatorAPI();

    ICProject getProjectAPI();

    ICSubproject getSubprojectAPI();

    ICQuestion getQuestionAPI();

    ICCase getCaseAPI();

    ICCustomer getCustomerAPI();

    ICTextObject getTextObjectAPI();

    ICDocument getDocumentAPI();

    ICRule getRuleAPI();

    ICServiceCenter getServiceCenterAPI();

    ICContexProcess getContexProcessAPI();

    ICContex getContexAPI();

    ICAnswer getAnswerAPI();

    ICAttachment getAttachmentAPI();

    ICAddress getAddressAPI();

    ICCall getCallAPI();

    ICCampaign getCampaignAPI();

    ICCategory getCategoryAPI();

    ICFolder getFolderAPI();

    ICKeyword getKeywordAPI();

    ICBuzzword getBuzzwordAPI();
}

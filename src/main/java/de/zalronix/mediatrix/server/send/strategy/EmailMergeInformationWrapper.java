package de.zalronix.mediatrix.server.send.strategy;

import java.util.HashMap;
import java.util.Map;

public class EmailMergeInformationWrapper {

	private String sendCc = "";
	private String sendBcc = "";
	private Map<String, Integer> customerIds = new HashMap<String, Integer>();

	/**
	 * @return the sendCc
	 */
	public String getSendCc() {
		return sendCc;
	}

	/**
	 * @return the sendBcc
	 */
	public String getSendBcc() {
		return sendBcc;
	}

	/**
	 * @return the customerIds
	 */
	public Map<String, Integer> getCustomerIds() {
		return customerIds;
	}

	/**
	 * @param sendCc
	 *            the sendCc to set
	 */
	public void setSendCc(String sendCc) {
		this.sendCc = sendCc;
	}

	/**
	 * @param sendBcc
	 *            the sendBcc to set
	 */
	public void setSendBcc(String sendBcc) {
		this.sendBcc = sendBcc;
	}

	/**
	 * @param customerIds
	 *            the customerIds to set
	 */
	public void setCustomerIds(Map<String, Integer> customerIds) {
		this.customerIds = customerIds;
	}

}

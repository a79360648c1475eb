package com.selnolix.FlashLight;

/**
 * Response code and message of the resource server's answer.
 */
public class ResponseParams {

	/**
	 * Kept as a string, so a code like "0000" keeps its leading zeros.
	 */
	private String responseCode;
	private String responseMessage;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}

/*
 * Wraps one AppResult value behind a getter and setter.
 */
package com.selnolix.FlashLight;

public class ResponseResult {

	private AppResult AppResult;

	public AppResult getAppResult() {
		return AppResult;
	}

	public void setAppResult(AppResult appResult) {
		AppResult = appResult;
	}
	
}

/*
 * Plain record of one ad failure; toJson writes one key per field, and RemoteLoggingService posts
 * that JSON.
 */
package org.prebid.mobile.logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad failure as RemoteLogger records it. Fields left null are left out of the JSON form.
 */
public class RemoteLog {

	public enum ErrorStage {
		LOAD,
		SHOW
	}

	public String accountId;
	public String adUnitId;
	public String bidId;
	public String demandSource;
	public String adomain;
	public String deviceOS;
	public String errorMessage;
	public ErrorStage errorStage;


	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("accountId", accountId);
		json.putOpt("adUnitId", adUnitId);
		json.putOpt("bidId", bidId);
		json.putOpt("demandSource", demandSource);
		json.putOpt("adomain", adomain);
		json.putOpt("deviceOS", deviceOS);
		json.putOpt("errorMessage", errorMessage);
		// The stage is written by its enum name, LOAD or SHOW, and a null stage is left out like
		// the other fields.
		json.putOpt("errorStage", errorStage != null ? errorStage.name() : null);
		return json;
	}

}

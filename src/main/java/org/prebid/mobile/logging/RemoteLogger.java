/*
 * Builds a RemoteLog record from an ad failure and hands it to a RemoteLoggingService, through one
 * lazily created shared instance. logAdLoadFailed and logAdDisplayFailed both go through
 * logAdFailure, which tags the record with a LOAD or SHOW stage. logAdFailure first drops
 * exceptions of type "Bid invalid". createRemoteLog then fills the record from the exception, ad
 * unit id, account id, winning bid and OS version before it is sent.
 */
package org.prebid.mobile.logging;

import android.os.Build;

import java.util.Objects;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public class RemoteLogger {

	private static RemoteLogger instance;

	private static final String TAG = "RemoteLogger";

	private final RemoteLoggingService loggingService;


	private RemoteLogger() {

		loggingService = new RemoteLoggingService();

	}


	/**
	 * Each setter skips its field on null input, so a null exception, ad unit id or bid response
	 * gives a record with those fields left at their defaults.
	 */
	private RemoteLog createRemoteLog(
			AdException exception,
			String adUnitId,
			BidResponse bidResponse) {

		RemoteLog remoteLog = new RemoteLog();

		// Set error information
		setErrorInfo(remoteLog, exception);
		setAdUnitId(remoteLog, adUnitId);
		setAccountId(remoteLog);
		setBidInfo(remoteLog, bidResponse);
		setDeviceInfo(remoteLog);

		return remoteLog;

	}


	/**
	 * Synchronized so that concurrent first calls create only one instance and one logging
	 * service.
	 */
	public static synchronized RemoteLogger getInstance() {
		if (instance == null) {
			instance = new RemoteLogger();
		}

		return instance;
	}


	private void setAccountId(RemoteLog remoteLog) {
		remoteLog.accountId = PrebidMobile.getPrebidServerAccountId();
	}


	private void setAdUnitId(RemoteLog remoteLog, String adUnitId) {

		if (adUnitId != null) {
			remoteLog.adUnitId = adUnitId;
		}

	}


	private void setBidInfo(RemoteLog remoteLog, BidResponse bidResponse) {

		if (bidResponse == null) return;

		Bid bid = bidResponse.getWinningBid();

		if (bid == null) return;

		// The Prebid bid id is preferred, and the raw bid id is used when it is null. The demand
		// source is the "hb_bidder" targeting value, and only the first advertiser domain is kept.
		String prebidBidId = bid.getPrebid().getPrebidBidId();
		remoteLog.bidId = prebidBidId != null ? prebidBidId : bid.getId();
		remoteLog.demandSource = bid.getPrebid().getTargeting().get("hb_bidder");

		if (bid.getAdomain().length > 0) {
			remoteLog.adomain = bid.getAdomain()[0];
		}

	}


	private void setDeviceInfo(RemoteLog remoteLog) {

		// A failure reading the OS version is logged locally and leaves deviceOS unset, so the
		// record is still sent.
		try {
			remoteLog.deviceOS = "Android " + Build.VERSION.RELEASE;
		} catch (Exception e) {
			LogUtil.warning(TAG, "Failed to get Android version: " + e.getMessage());
		}

	}


	private void setErrorInfo(RemoteLog remoteLog, AdException exception) {

		if (exception != null) {
			remoteLog.errorMessage = exception.getMessage();
		}

	}


	private boolean shouldFilterException(AdException exception) {

		if (exception == null) return false;

		String exceptionType = exception.getType();

		// Filter out "Bid invalid" exceptions
		return Objects.equals(exceptionType, "Bid invalid");

	}


	public void logAdDisplayFailed(
			AdException exception,
			String adUnitId,
			BidResponse bidResponse) {

		logAdFailure(exception, adUnitId, bidResponse, RemoteLog.ErrorStage.SHOW);

	}


	public void logAdFailure(AdException exception,
			String adUnitId,
			BidResponse bidResponse,
			RemoteLog.ErrorStage errorStage) {

		// Filtering runs before any record is built, so a dropped exception never reaches the
		// service.
		if (shouldFilterException(exception)) {
			return;
		}

		// An exception while building or sending is caught and only logged, so a caller reporting
		// an ad failure does not get a second failure from logging.
		try {
			RemoteLog remoteLog = createRemoteLog(exception, adUnitId, bidResponse);
			remoteLog.errorStage = errorStage;
			loggingService.sendRemoteLog(remoteLog);
		} catch (Exception e) {
			LogUtil.error(TAG, "Failed to log ad failure: " + e.getMessage());
		}

	}


	public void logAdLoadFailed(AdException exception, String adUnitId, BidResponse bidResponse) {

		logAdFailure(exception, adUnitId, bidResponse, RemoteLog.ErrorStage.LOAD);

	}

}

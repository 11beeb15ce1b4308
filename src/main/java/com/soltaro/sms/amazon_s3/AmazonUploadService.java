package com.soltaro.sms.amazon_s3;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Runs one queue check per start intent on the IntentService worker thread, and stops when no
 * start is left.
 */
public class AmazonUploadService extends IntentService {
	Context context;

	public AmazonUploadService() {
		super("com.soltaro.sms.amazon_s3.AmazonUploadService");
	}

	@SuppressLint("NewApi") @Override
	protected void onHandleIntent(Intent intent) {
		context = this;
		
		// Each start processes at most whatever the transfer utility picks as the next queued
		// file.
		new AmazonS3TransferUtility(context).CheckForNextAvailableFileInQueue();
		
		// IntentService stops itself once every queued start has been handled.

	}
}

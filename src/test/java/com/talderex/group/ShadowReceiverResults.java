package com.talderex.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The test host: each broadcast that a receiver handles carries its own result, as on a device.
 * Robolectric keeps one instance of a manifest receiver and sets an ordered broadcast's result on
 * it when the broadcast is sent, so a second one sent before the first was handled took the
 * first's place (and was finished twice). The results are kept in the order they were set.
 */
@Implements(BroadcastReceiver.class)
public class ShadowReceiverResults extends ShadowBroadcastReceiver {
	@RealObject private BroadcastReceiver real;
	private final Deque<BroadcastReceiver.PendingResult> results = new ArrayDeque<>();

	@Implementation
	public void setPendingResult(BroadcastReceiver.PendingResult result) {
		if (result != null) results.add(result);
		ReflectionHelpers.setField(real, "mPendingResult", result);
	}

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		if (!results.isEmpty()) ReflectionHelpers.setField(real, "mPendingResult", results.poll());
		super.onReceive(context, intent, abort);
	}
}

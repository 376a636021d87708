package kr.co.solrolor.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

// Hands each message to its target on the main looper while the target lives
public class WeakRefHandler extends Handler {
	private final WeakReference<IOnHandlerMessage> mTarget;

	public WeakRefHandler(IOnHandlerMessage target) {
		super(Looper.getMainLooper());
		mTarget = new WeakReference<IOnHandlerMessage>(target);
	}

	@Override
	public void handleMessage(Message msg) {
		IOnHandlerMessage target = mTarget.get();
		if (target != null)
			target.handleMessage(msg);
	}
}

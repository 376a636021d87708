/*
 * Receives each message WeakRefHandler delivers, as long as the target is still reachable.
 */
package kr.co.solrolor.util;

import android.os.Message;

public interface IOnHandlerMessage {
	void handleMessage(Message msg);
}

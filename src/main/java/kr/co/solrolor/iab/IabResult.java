/*
 * Pairs a billing response code with a message: 0 counts as success, and every other code,
 * including IabHelper's negative ones, counts as failure.
 */
package kr.co.solrolor.iab;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}

// Stand-in of the host platform: the current request; the runner or a test sets its user.
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();
	private long currUserId;

	public static RequestContext get() { return CURRENT; }

	public long getCurrUserId() { return currUserId; }

	public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
}

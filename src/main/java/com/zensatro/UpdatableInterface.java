/*
 * Callbacks for a screen that refreshes and receives UpdateClientTask's result.
 */
package com.zensatro;

public interface UpdatableInterface {
	public void onRefreshCompleted(Object result);
	public void refresh();
	public void doAfterRefresh(Object response);
}

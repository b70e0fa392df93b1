package com.zallador.apigateway.core.observer;

/**
 * observer interface for port property updates
 */
public interface PortObserver {

	/**
	 * Updates and deletions share PortUpdateEvent; the method called tells them apart.
	 */
	public void onUpdate(PortUpdateEvent portEvent);

	public void onDelete(PortUpdateEvent portEvent);
}

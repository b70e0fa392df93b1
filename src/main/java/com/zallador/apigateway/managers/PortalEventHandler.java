/*
 * Runs portal events asynchronously on a shared fixed pool and hands each one, by event type, to a
 * new PortalApplicationEventHandler. The caller's user is captured at submit time and installed
 * into a fresh invoke state on the worker thread. The invoke state is cleared after every event,
 * whether it succeeds or fails. Errors are logged and rethrown, so they surface through the
 * returned Future.
 */
package com.zallador.apigateway.managers;

import com.zallador.apigateway.managers.application.PortalApplicationEventHandler;
import com.zallador.apigateway.model.events.PortalEvent;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PortalEventHandler {

	public static final String BEAN_NAME = "portalEventHandler";
	private static PGLoggingResources LOG_RES = new PGLoggingResources(PortalEventHandler.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	/**
	 * All events share these five worker threads, so at most five events run at once and the rest
	 * wait in the pool's queue.
	 */
	private static ExecutorService eventQueue = Executors.newFixedThreadPool(5);

	/**
	 * The class has a private constructor, so this eagerly created instance is the only one.
	 */
	private static PortalEventHandler instance = new PortalEventHandler();

	private PortalEventHandler() {
	}

	public static PortalEventHandler getInstance() {
		return instance;
	}

	public Future handle(PortalEvent event) {
		// The user is read on the submitting thread because pool threads do not carry that
		// thread's invoke state.
		return eventQueue.submit(new AsyncEventProcesor(event, InvokeState.getCurrentState().getUser()));
	}

	class AsyncEventProcesor implements Callable {
		PortalEvent eventToProcess;
		private final User user;

		public AsyncEventProcesor(PortalEvent eventToProcess, User user) {
			this.eventToProcess = eventToProcess;
			this.user = user;
		}

		@Override
		public Object call() throws Exception {
			try {

				// A new state is created only when the pool thread has none; the finally below removes
				// it, so the next event on this thread gets its own submitter's user.
				if (InvokeState.getCurrentState() == null) {
					InvokeState.setCurrentState(InvokeState.create());
					if (user != null) {
						InvokeState.getCurrentState().setUser(user);
					}
				}
				PortalApplicationEventHandler appEventHandler = new PortalApplicationEventHandler();
				switch (eventToProcess.getEventType()) {
					case REQUEST_ACCESS_TOKEN:
						appEventHandler.requestApplication(eventToProcess);
						break;
					case REQUEST_SUBSCRIPTION:
						appEventHandler.requestSubscription(eventToProcess);
						break;
					case REVOKE_ACCESS_TOKEN:
						appEventHandler.revokeApplication(eventToProcess);
						break;
					case REVOKE_SUBSCRIPTION:
						appEventHandler.revokeSubscription(eventToProcess);
						break;
					case APPLICATION_UPDATE:
						appEventHandler.updateApplication(eventToProcess);
						break;
					// Event types not listed here are ignored and the task completes with null.
					default:
						break;
				}

			} catch (Exception ex) {
				LOG_RES.logger().error("0003.9999", ex);
				// Rethrowing makes Future.get throw an ExecutionException wrapping this error.
				throw ex;
			} finally {
				InvokeState.setCurrentState(null);
			}
			return null;
		}

	}
}

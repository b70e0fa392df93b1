/*
 * Runs, as a Synapse mediator, every service held by a parent InvokeESBMediator, in list order.
 * Each service uses the parent's spec-based call when its compliance flag is set and the plain
 * call otherwise, with true as the third argument.
 */
package com.zallador.pg.mediators;

import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class LazyInvokeESBMediator extends AbstractMediator {
	private InvokeESBMediator parent;

	public LazyInvokeESBMediator(InvokeESBMediator med) {
		parent = med;
	}
	
	@Override
	public boolean mediate(MessageContext synCtx) {
		List<ESBService> esbServices = parent.getEsbServices();

		for(ESBService service : esbServices) {
			if(service.isComplyToISSpec()) {
				parent.callISServiceUsingSpec(synCtx, service, true);
			} else {
				parent.callISService(synCtx, service, true);
			}
		}

		// Returning true tells Synapse to continue the mediation flow after the calls.
		return true;
	}
}

package com.zallador.apigateway.api.model.soap;

import java.util.ArrayList;
import java.util.Collection;

public class SOAPInterface extends AbstractSOAPObject {

	private Collection<SOAPOperation> operations;

	public SOAPInterface(final String name, final Collection<SOAPOperation> operations) {
		super(name);
		// A null collection becomes an empty list. A non-null one is kept as the same instance, so
		// addOperation also adds to the caller's collection.
		this.operations = (operations == null ? new ArrayList<SOAPOperation>() : operations);
	}

	/**
	 * operations stays null here, so getOperations() returns null.
	 */
	public SOAPInterface() {

	}

	public SOAPInterface(final String name) {
		this(name, null);
	}

	public Collection<SOAPOperation> getOperations() {
		return operations;
	}

	public void addOperation(final SOAPOperation operation) {
		// null operations are ignored.
		if (operation != null) {
			if (this.operations == null) {
				this.operations = new ArrayList<SOAPOperation>();
			}
			this.operations.add(operation);
		}
	}

	/**
	 * Either create a new <code>SOAPOperation</code> instance or return an
	 * existing SOAP operation from <code>this.operations</code>.
	 *
	 * @param operationName the name of the newly defined
	 *            {@link SOAPOperation} (if it not exists, yet)
	 * @return the newly created SOAP operation or an existing operation
	 *         identified by <code>operationName</code>.
	 */
	public SOAPOperation createOrGetSOAPOperation(final String operationName) {
		// A newly created operation is not added to operations; the caller must add it.
		if (this.operations == null) {
			return new SOAPOperation(operationName);
		}

		// The fallback is built even when a match exists, because orElse evaluates eagerly.
		// operationName must be non-null when operations is non-empty.
		return this.operations.stream().filter(x -> operationName.equals(x.getName())).findAny()
				.orElse(new SOAPOperation(operationName));
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final SOAPOperation op : this.operations) {
			sb.append("  ");
			sb.append(op);
			sb.append("\n");
		}

		return "SOAPInterface " + getName() + ", operations (" + this.operations.size() + "):\n" + sb.toString();
	}

}

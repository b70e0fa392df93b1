package com.zallador.apigateway.api.model.soap;

/**
 * Describes a resource imported by a WSDL.
 */
public class ImportDescriptor extends AbstractSOAPObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The namespace of the imported resource; never <code>null</code>.
	 */
	private String namespace;

	/**
	 * The content of the imported resource.
	 */
	private String content;

	public ImportDescriptor(String name, String namespace, String content) {
		super(name);
		// An absent namespace is stored as "", so getNamespace() never returns null.
		this.namespace = namespace != null ? namespace : "";
		this.content = content;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getContent() {
		return content;
	}

	public void setContent (final String content) {
		this.content = content;
	}

	/**
	 * Match the given name against this descriptor's name, optionally comparing only the last path segment.
	 */
	public boolean matchName (final String name, final boolean localNameMatch) {
		if (localNameMatch) {
			// With local matching, "xsd/types.xsd" and "types.xsd" are equal. A null on either
			// side counts as "".
			return getLocalName(this.getName()).equals(this.getLocalName(name));
		} else {
			return this.getName().equals(name);
		}
	}

	private String getLocalName(String path) {
		if (path == null) {
			path = "";
		}

		// The local name is what follows the last '/' or '\', whichever is later. For example,
		// "a/b\c.xsd" gives "c.xsd".
		final int off1 = path.lastIndexOf("/");
		final int off2 = path.lastIndexOf("\\");
		final int off = off1 > off2 ? off1 : off2;
		return off >= 0 ? path.substring(off+1) : path;
	}

	@Override
	public String toString() {
		return "name: " + this.getName() + ", namespace: " + this.getNamespace() ;
	}
}

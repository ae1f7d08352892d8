/*
 * Loads an XML Schema once from a character stream into a Xerces XSModel, then answers two queries
 * against it: the schema's target namespace, and which element names may appear as children of a
 * given DOM node. For an element node, the child query walks the node's element ancestry from the
 * outermost element down, resolving each step against the particles of the parent's complex type,
 * and then lists the element particles of the resolved declaration. For a document or null it
 * lists the global element declarations instead. Results come back as Name values whose text form
 * is either "namespace:local" or the bare local name.
 */
package kr.obnetec.xml;

import java.io.Reader;
import java.util.LinkedList;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSImplementation;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;

public class XMLSchemaServer {
	private XSModel model;
	private String targetNamespace;

	public XMLSchemaServer(final Reader reader) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		// This sets a JVM-wide property and must happen before
		// DOMImplementationRegistry.newInstance(), which reads it to find the Xerces source that
		// provides the "XS-Loader" feature.
		System.setProperty("org.w3c.dom.DOMImplementationSourceList", "org.apache.xerces.dom.DOMXSImplementationSourceImpl");
		DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
		XSImplementation impl = (XSImplementation) registry.getDOMImplementation("XS-Loader");
		XSLoader schemaLoader = impl.createXSLoader(null);
		DOMConfiguration config = schemaLoader.getConfig();
		// Returning false from a DOM error handler asks the loader to stop processing at the first
		// reported error.
		config.setParameter("error-handler", new DOMErrorHandler() {
			@Override
			public boolean handleError(DOMError error) {
				return false;
			}
		});
		config.setParameter("validate", Boolean.TRUE);
		// The schema text is read from the caller's Reader through getCharacterStream.
		DOMInputImpl input = new DOMInputImpl() {
			@Override
			public Reader getCharacterStream() {
				return reader;
			}
		};
		// The model is the only schema state the query methods read, and it is assigned only here.
		model = schemaLoader.load(input);
	}

	public String getTargetNamespace() {
		// The namespace is cached after the first successful lookup. While it is still null, each
		// call scans the namespace items again.
		if (targetNamespace == null && model != null) {
			XSNamespaceItemList list = model.getNamespaceItems();
			for (int i = 0; i < list.getLength(); i++) {
				XSNamespaceItem item = list.item(i);
				StringList strList = item.getDocumentLocations();
				// The item whose document locations list holds exactly one null entry is chosen.
				// The loop does not break, so if several items match, the last one wins.
				if (strList.getLength() == 1 && strList.item(0) == null) {
					targetNamespace = item.getSchemaNamespace();
				}
			}
		}
		return targetNamespace;
	}

	public Name[] getAllowedChildElementNames(final Node node) {
		LinkedList<Name> list = new LinkedList<Name>();
		if (node != null && !(node instanceof Document)) {
			// Element ancestry of the node, ordered from the outermost element down
			LinkedList<Element> pathList = new LinkedList<Element>();
			// The walk stops at the first non-element ancestor, normally the Document. For c in
			// <a><b><c/></b></a>, pathList becomes [a, b, c].
			for (Node tempNode = node; tempNode != null; tempNode = tempNode.getParentNode()) {
				if (tempNode instanceof Element) {
					pathList.addFirst((Element) tempNode);
				}
				else {
					break;
				}
			}
			XSElementDeclaration elementDeclaration = null;
			for (Element pathElement : pathList) {
				if (elementDeclaration == null) {
					// The outermost element is looked up as a global declaration. It uses the node
					// name when there is no namespace URI, and the local name otherwise. If the
					// lookup gives null, the next path element is in turn tried as a global
					// declaration.
					elementDeclaration = model.getElementDeclaration(pathElement.getNamespaceURI() == null ? pathElement.getNodeName() : pathElement.getLocalName(), pathElement.getNamespaceURI());
				}
				else {
					XSTypeDefinition typeDefinition = elementDeclaration.getTypeDefinition();
					if (typeDefinition instanceof XSComplexTypeDefinition) {
						XSComplexTypeDefinition complexTypeDefinition = (XSComplexTypeDefinition) typeDefinition;
						XSParticle particle = complexTypeDefinition.getParticle();
						XSTerm term = particle == null ? null : particle.getTerm();
						if (term != null && term instanceof XSModelGroup) {
							String pathName = null;
							if (pathElement.getNamespaceURI() == null) {
								pathName = pathElement.getNodeName();
							}
							else {
								// The key is built as namespaceURI:localName so it matches
								// declName, which is built the same way at 119.
								pathName = new StringBuilder(pathElement.getNamespaceURI()).append(":").append(pathElement.getLocalName()).toString();
							}
							XSModelGroup modelGroup = (XSModelGroup) term;
							XSObjectList particleList = modelGroup.getParticles();
							// Only particles directly in the top model group are searched; nested
							// groups are not descended. No match ends the walk with an empty result.
							elementDeclaration = null;
							for (int i = 0; i < particleList.getLength(); i++) {
								XSParticle childParticle = (XSParticle) particleList.item(i);
								XSTerm childTerm = childParticle.getTerm();
								if (childTerm instanceof XSElementDeclaration) {
									XSElementDeclaration childElement = (XSElementDeclaration) childTerm;
									String declName = null;
									if (childElement.getNamespace() == null) {
										declName = childElement.getName();
									}
									else {
										declName = new StringBuilder(childElement.getNamespace()).append(":").append(childElement.getName()).toString();
									}
									if (pathName.equals(declName)) {
										elementDeclaration = childElement;
										break;
									}
								}
							}
							if (elementDeclaration == null) break;
						}
						else {
							// Content with no model group ends the walk with no declaration, so
							// the result is empty.
							elementDeclaration = null;
							break;
						}
					}
					else {
						// A simple type cannot have child elements, so the walk ends with an empty
						// result.
						elementDeclaration = null;
						break;
					}
				}
			}
			if (elementDeclaration != null) {
				// Only element particles directly in the top model group are listed. Wildcards and
				// nested groups add nothing.
				XSTypeDefinition typeDefinition = elementDeclaration.getTypeDefinition();
				if (typeDefinition instanceof XSComplexTypeDefinition) {
					XSComplexTypeDefinition complexTypeDefinition = (XSComplexTypeDefinition) typeDefinition;
					XSParticle particle = complexTypeDefinition.getParticle();
					XSTerm term = particle == null ? null : particle.getTerm();
					if (term != null && term instanceof XSModelGroup) {
						XSModelGroup modelGroup = (XSModelGroup) term;
						XSObjectList particleList = modelGroup.getParticles();
						for (int i = 0; i < particleList.getLength(); i++) {
							XSParticle childParticle = (XSParticle) particleList.item(i);
							XSTerm childTerm = childParticle.getTerm();
							if (childTerm instanceof XSElementDeclaration) {
								XSElementDeclaration childElement = (XSElementDeclaration) childTerm;
								Name name = new Name(childElement);
								list.add(name);
							}
						}
					}
				}
			}
		}
		else {
			String currentName = null;
			if (node != null) {
				// The first child node is taken as the existing root, whatever kind of node it is.
				// An empty document leaves currentName null.
				Node rootNode = node.getChildNodes().item(0);
				if (rootNode != null) {
					if (rootNode.getNamespaceURI() == null) {
						currentName = rootNode.getNodeName();
					}
					else {
						currentName = new StringBuilder(rootNode.getNamespaceURI()).append(":").append(rootNode.getLocalName()).toString();
					}
				}
			}
			// Every global element declaration is offered except the one whose name equals the
			// current root. For example, an existing root urn:x:order excludes the urn:x:order
			// declaration.
			XSNamedMap map = model.getComponents(XSConstants.ELEMENT_DECLARATION);
			for (int i = 0; i < map.getLength(); i++) {
				Name name = new Name(map.item(i));
				if (currentName == null || !currentName.equals(name.toString())) {
					list.add(name);
				}
			}
		}
		return list.toArray(new Name[0]);
	}

	/**
	 * The text form from toString uses the same namespace:local format as the keys built above,
	 * which is what lets the comparison at 178 work.
	 */
	public static class Name {
		private String namespace;
		private String name;

		/**
		 * This public constructor leaves both fields null, so toString returns null.
		 */
		public Name() {}

		private Name(final XSObject obj) {
			namespace = obj.getNamespace();
			name = obj.getName();
		}

		@Override
		public String toString() {
			if (namespace == null) {
				return name;
			}
			return new StringBuilder(namespace).append(":").append(name).toString();
		}

		public String getNamespace() {
			return namespace;
		}

		public String getName() {
			return name;
		}
	}
}

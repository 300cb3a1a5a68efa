/*
 * Defines a service contract with one operation that returns a node's identifier as a string.
 */
package net.melteza.node.api;

public interface NodeService {
	public String getNodeId();
}

/*
 * Declares one callback, rootChanged, that receives the new root as a string.
 */
package net.melteza.admin.root;

public interface RootListener {
	public void rootChanged(String root);
}

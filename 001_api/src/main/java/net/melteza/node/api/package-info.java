/**
 * Gives this package its OSGi semantic version, which bundle tooling uses when exporting it.
 */
@Version("1.0.0")
package net.melteza.node.api;

import org.osgi.annotation.versioning.Version;

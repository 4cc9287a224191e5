/* Stand-in for the backend's need codes; config rows store the name. */
package net.amacos.base.codes;

public enum Need {
	OPTIONAL, REQUIRED
}

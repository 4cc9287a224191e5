/* Stand-in for the backend's config editor codes; config rows store the name. */
package net.amacos.base.codes;

public enum ConfigEditor {
	TEXT, SIGNATURE_IMG
}

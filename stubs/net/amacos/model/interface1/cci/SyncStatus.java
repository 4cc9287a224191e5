/* Stand-in for the backend model's sync status enum, with the constant the app reads. */
package net.amacos.model.interface1.cci;

public enum SyncStatus {
	MUST_RESTART
}

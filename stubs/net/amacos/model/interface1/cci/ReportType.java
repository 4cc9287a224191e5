/* Stand-in for the backend model's report type enum; contract types store its ordinal. */
package net.amacos.model.interface1.cci;

public enum ReportType {
	STANDARD, TRANSPORTATION_LOAD, TRANSPORTATION_UNLOAD
}

package ch.torsatec.mdc.provider.tasks;

import net.amacos.base.codes.ConfigEditor;

import java.util.ArrayList;

/** The config entries of a contract, in the priority order of its type's config. */
public class ConfigValues extends ArrayList<ConfigData> {

	/** The first entry edited with the given editor, or null. */
	public ConfigData getWithEditor(ConfigEditor editor) {
		for (ConfigData data : this) {
			if (data.getEditor() == editor) return data;
		}
		return null;
	}
}

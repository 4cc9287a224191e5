package ch.torsatec.mdc.provider.tasks;

import net.amacos.base.codes.ConfigEditor;
import net.amacos.base.codes.Need;

/**
 * One config entry of a contract's type, with the value entered for it on the contract (null when
 * none was entered).
 */
public class ConfigData {
	private final String configType;
	private final String label;
	private final ConfigEditor editor;
	private final Need need;
	private final String value;

	public ConfigData(String configType, String label, ConfigEditor editor, Need need, String value) {
		this.configType = configType;
		this.label = label;
		this.editor = editor;
		this.need = need;
		this.value = value;
	}

	public String getConfigType() {
		return configType;
	}

	public String getLabel() {
		return label;
	}

	public ConfigEditor getEditor() {
		return editor;
	}

	public Need getNeed() {
		return need;
	}

	public String getValue() {
		return value;
	}
}

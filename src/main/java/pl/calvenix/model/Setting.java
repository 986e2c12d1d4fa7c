package pl.calvenix.model;

import pl.calvenix.model.generic.GlobalEntity;

/**
 * A single setting: the GUID holds its name and the value is kept as text.
 */
public class Setting extends GlobalEntity {
	private String value;

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

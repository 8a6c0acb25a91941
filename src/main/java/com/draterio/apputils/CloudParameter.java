package com.draterio.apputils;

/**
 * One named value of a {@link CloudRecord}. Two parameters are equal when their names are, so a
 * record holds one value per name.
 */
public final class CloudParameter {

	private String name;
	private Object value;

	CloudParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CloudParameter && name.equals(((CloudParameter) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

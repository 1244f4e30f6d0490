package com.nortetix.fm;

/**
 * Schema description of one field of a FileMaker base table.
 */
public class FieldInfo {

	public String name;
	public String type;
	public String baseTableName;

	@Override
	public String toString() {
		return "FieldInfo{" +
				"name='" + name + '\'' +
				", type='" + type + '\'' +
				", baseTableName='" + baseTableName + '\'' +
				'}';
	}
}

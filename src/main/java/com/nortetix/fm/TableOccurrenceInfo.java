package com.nortetix.fm;

/**
 * One table occurrence in a FileMaker file, and the base table it shows.
 */
public class TableOccurrenceInfo {

	public String name;
	public BaseTableInfo baseTable;

	@Override
	public String toString() {
		return "TableOccurrenceInfo{" +
				"name='" + name + '\'' +
				", baseTable=" + (baseTable == null ? null : baseTable.baseTableName) +
				'}';
	}
}

/*
 * Holds one database's base tables and table occurrences as public lists, with linear lookups that
 * throw rather than return null when nothing matches.
 */
package com.nortetix.fm;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DatabaseInfo {

	public String name;
	public final List<BaseTableInfo> baseTables = new ArrayList<>();
	public final List<TableOccurrenceInfo> tableOccurrenceInfos = new ArrayList<>();

	@Override
	public String toString() {
		return "DatabaseInfo{" +
				"name='" + name + '\'' +
				", baseTables=" + baseTables +
				", tableOccurrenceInfos=" + tableOccurrenceInfos +
				'}';
	}

	public @NotNull
	BaseTableInfo baseTableWithName(@NotNull String name) {
		// The first exact, case-sensitive name match wins; an unknown name throws
		// IllegalArgumentException.
		for (BaseTableInfo eachBaseTable : baseTables) {
			if (eachBaseTable.baseTableName.equals(name)) {
				return eachBaseTable;
			}
		}
		throw new IllegalArgumentException("Unknown table name " + name);

	}

	public @NotNull
	TableOccurrenceInfo firstTableOccurrenceInfoFor(@NotNull BaseTableInfo baseTable) {

		for (TableOccurrenceInfo eachInfo : tableOccurrenceInfos) {
			// Uses BaseTableInfo.equals, so a different object with the same name and filename
			// also matches; the first occurrence in list order is returned.
			if (baseTable.equals(eachInfo.baseTable)) {
				return eachInfo;
			}
		}
		throw new IllegalStateException("Could not locate any table occurrence for " + baseTable);
	}
}

/*
 * Mutable record of one base table: its source file, table occurrence names and fields. Equality
 * and hashing use the name plus the file, while sorting uses the name alone.
 */
package com.nortetix.fm;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BaseTableInfo implements Comparable {

	public String baseTableName;
	public final List<String> tableOccurrenceNames = new ArrayList<>();
	public final List<FieldInfo> fields = new ArrayList<>();
	public boolean isExternal;
	public String filename;

	public BaseTableInfo() {
	}

	@Override
	public String toString() {
		return "BaseTableInfo{" +
				"baseTableName='" + baseTableName + '\'' +
				", tableOccurrenceNames=" + tableOccurrenceNames +
				", fields=" + fields +
				'}';
	}

	@Override
	public int compareTo(@NotNull Object o) {
		// The raw argument is cast, so any other type throws ClassCastException; same-named tables
		// from different files compare as equal here.
		return baseTableName.compareTo(((BaseTableInfo) o).baseTableName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BaseTableInfo that = (BaseTableInfo) o;

		// Both baseTableName and filename must be non-null here and in hashCode, or a
		// NullPointerException follows.
		if (!baseTableName.equals(that.baseTableName)) return false;
		return filename.equals(that.filename);
	}

	@Override
	public int hashCode() {
		int result = baseTableName.hashCode();
		result = 31 * result + filename.hashCode();
		return result;
	}

	public String getFirstTableOccurrence() {
		// Null when no occurrence names were added.
		return tableOccurrenceNames.size() > 0 ? tableOccurrenceNames.get(0) : null;
	}

}

/*
 * Builds a small tree of filter conditions: static factories create Comparison leaves (key,
 * operator, value) and LogicalGroup nodes that join their children with AND or OR. toString
 * renders the tree as SQL-like text, and ComparisonOperator supplies each operator symbol. Nodes
 * keep their values as given and render only on demand.
 */
package com.nortetix.database;

import com.nortetix.shared.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public interface Qualifier {

	static Qualifier or(Qualifier... children) {
		return new LogicalGroup(LogicalOperator.OR, children);
	}

	static Qualifier and(Qualifier... children) {
		return new LogicalGroup(LogicalOperator.AND, children);
	}

	static <T> Comparison<T> eq(String key, T value) {
		return new Comparison<T>(key, ComparisonOperator.eq, value);
	}

	static <T> Comparison<T> contains(String key, T value) {
		return new Comparison<T>(key, ComparisonOperator.contains, value);
	}

	static <T> Comparison<T> gt(String key, T value) {
		return new Comparison<T>(key, ComparisonOperator.gt, value);
	}

	static <T> Comparison<T> gte(String key, T value) {
		return new Comparison<T>(key, ComparisonOperator.gte, value);
	}

	static <T> Comparison<T> lt(String key, T value) {
		return new Comparison<T>(key, ComparisonOperator.lt, value);
	}

	static <T> Comparison<T> lte(String key, T value) {
		return new Comparison<T>(key, ComparisonOperator.lte, value);
	}

	enum LogicalOperator { AND, OR }

	enum ComparisonOperator {

		eq, contains, gt, gte, lt, lte;

		@NotNull
		public String toSqlOperator() {
			switch (this) {
				case eq: return "=";
				// No % wildcards are added here; like matches only what the value itself contains.
				case contains: return "like";
				case gt: return ">";
				case gte: return ">=";
				case lt: return "<";
				case lte: return "<=";
				default: throw new IllegalStateException(toString());
			}
		}

	}

	class LogicalGroup implements Qualifier {

		final LogicalOperator op;
		Collection<Qualifier> contents;

		LogicalGroup(LogicalOperator op, Qualifier... contents) {
			this.op = op;
			this.contents = Arrays.asList(contents);
		}

		@Override
		public String toString() {
			// Parentheses appear only with two or more children, e.g. or(gt("a",1), lt("b",2))
			// renders (a>1 or b<2). A single child renders bare, and no children render an empty
			// string.
			String prefix = contents.size() > 1 ? "(" : "";
			String suffix = contents.size() > 1 ? ")" : "";
			return contents.stream().map(Object::toString).collect(Collectors.joining(" " + op.name().toLowerCase() + " ", prefix, suffix));
		}
	}

	class Comparison<T> implements Qualifier {

		final ComparisonOperator op;
		final String key;
		final T value;

		Comparison(String key, ComparisonOperator op, T value) {
			this.op = op;
			this.key = key;
			this.value = value;
		}

		@Override
		public String toString() {
			// Null and Number values are appended bare, e.g. gt("qty",5) gives qty>5 and
			// eq("a",null) gives a=null. Any other value goes through addSlashes and is wrapped in
			// double quotes.
			return key + op.toSqlOperator() + (value == null || value instanceof Number ? value : "\""+ StringUtils.addSlashes(value.toString()) + "\"");
		}

	}

}

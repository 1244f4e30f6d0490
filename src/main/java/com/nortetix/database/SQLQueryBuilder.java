package com.nortetix.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A class for building up SQL queries piecemeal, very generally.
 */

public class SQLQueryBuilder {
	private WhichPart currentPart;
	private StringBuilder sql;
	private List<Object> bindings;
	private QualifierBuilder qualifierBuilder;
	private String delim;
	private boolean empty = true;

	/**
	 * With one String argument, instantiate with a SQL prefix, like "SELECT foo, bar FROM baz".
	 * With a String argument and then a list of any objects, define bindings on the prefix sql.
	 */
	public SQLQueryBuilder(@NotNull String sqlPreamble, Object... bindings) {
		this.currentPart = WhichPart.Select;
		this.sql = new StringBuilder(128);
		this.bindings = new ArrayList<>();
		sql.append(sqlPreamble);
		this.bindings.addAll(Arrays.asList(bindings));
		_appendWhitespace();
	}

	public static final SQLQueryBuilder falseInstance() {
		SQLQueryBuilder result = new SQLQueryBuilder("");
		result.and().where("FALSE");
		return result;
	}

	private void _appendWhitespace() {
		if (sql.length() != 0 &&
				!Character.isWhitespace(sql.charAt(sql.length() - 1)))
			sql.append(' ');
	}

	private void _appendDelimOptional() {
		if (delim != null)
			sql.append(delim);
		else
			delim = ", ";
	}

	public SQLQueryBuilder field(@NotNull String column) {
		currentPart.assertOn(WhichPart.Select);
		_appendDelimOptional();
		sql.append(column);
		return this;
	}

	public SQLQueryBuilder from(@NotNull String tablesAndJoins) {
		if (currentPart == WhichPart.Select)
			currentPart = WhichPart.From;

		currentPart.assertOn(WhichPart.From);

		_appendWhitespace();
		sql.append("FROM ");
		sql.append(tablesAndJoins);

		_appendWhitespace();

		currentPart = WhichPart.Where;
		delim = null;

		return this;
	}
	
	public boolean isEmpty() {
		return empty;
	}

	private QualifierBuilder _createQualifierBuilder(LogicalOp lop) {
		if (currentPart.isBefore(WhichPart.Where)) {
			currentPart = WhichPart.Where;
			if (!sql.toString().toLowerCase().trim().endsWith("where")) {
				_appendWhitespace();
				sql.append("WHERE ");
			}
		}
		currentPart.assertOn(WhichPart.Where);
		if (qualifierBuilder != null) {
			if (qualifierBuilder.op != lop) {
				throw new IllegalStateException("There is already a top-level qualifierBuilder with " +
				"operator \"" + qualifierBuilder.op + "\" on this builder. You must nest your \"" + lop + "\" " +
				"within this one.");
			}
			return qualifierBuilder;
		} else
			return qualifierBuilder = new QualifierBuilder(lop);
	}

	/**
	 * Get interface for building "IS X AND IS Y AND IS Z" etc
	 */
	public QualifierBuilder and() {
		return _createQualifierBuilder(LogicalOp.and);
	}

	/**
	 * Get interface for building "IS X OR IS Y OR IS Z" etc
	 */
	public QualifierBuilder or() {
		return _createQualifierBuilder(LogicalOp.or);
	}
	
	@NotNull
	private SQLQueryBuilder _groupOrOrder(@NotNull WhichPart newPart, @NotNull String sqlTypeString, @NotNull String orderByFragment) {
		closeCurrentQualifier();
		if (currentPart.isBefore(WhichPart.From))
			throw new IllegalArgumentException("You must specify a \"FROM\" clause first");
		if (currentPart.isAfter(newPart))
			throw new IllegalArgumentException("Already added a " + currentPart + ", cannot add " + newPart);
		if (currentPart.isBefore(newPart)) {
			currentPart = newPart;
			delim = null;
			_appendWhitespace();
			sql.append(sqlTypeString);
		}
		currentPart.assertOn(newPart);
		_appendDelimOptional();
		sql.append(orderByFragment);
		return this;
	}

	public SQLQueryBuilder orderBy(@NotNull String orderByFragment) {
		return _groupOrOrder(WhichPart.Order, "ORDER BY ", orderByFragment);
	}

	public SQLQueryBuilder groupBy(@NotNull String groupByFragment) {
		return _groupOrOrder(WhichPart.Group, "GROUP BY ", groupByFragment);
	}

	public SQLQueryBuilder limit(@NotNull Object limit) {
		_groupOrOrder(WhichPart.Limit, "LIMIT ", limit.toString());
		currentPart = WhichPart.Done;
		return this;
	}

	public String getSQL() {
		closeCurrentQualifier();
		return sql.toString();
	}

	public List<Object> getBindings() {
		closeCurrentQualifier();
		return Collections.unmodifiableList(bindings);
	}

	private void closeCurrentQualifier() {
		if (qualifierBuilder != null) {
			qualifierBuilder.close();
			qualifierBuilder = null;
		}
	}

	public void append(String s) {
		sql.append(s);
	}

	public enum LogicalOp {
		and, or
	}

	enum WhichPart {
		Select, From, Where, Order, Group, Limit, Done;

		public void assertOn(WhichPart part) {
			if (this != part)
				throw new IllegalStateException(part + " has already been called");
		}

		public boolean isBefore(WhichPart otherPart) {
			return this.compareTo(otherPart) < 0;
		}

		public boolean isAfter(WhichPart otherPart) {
			return this.compareTo(otherPart) > 0;
		}
	}

	/**
	 * Helper for building up JOIN ON expressions, and others.
	 * Provides for convenient nested construction.
	 */
	public final class QualifierBuilder {
		private final LogicalOp op;
		private LogicalOp delim;
		private QualifierBuilder nestedQualifierBuilder;

		private QualifierBuilder(LogicalOp op) {
			this.op = op;
		}

		private void _appendDelimiterIfNecessary() {
			if (delim == null) {
				delim = op;
				sql.append("(");
			} else {
				_appendWhitespace();
				sql.append(delim).append(" ");
			}
		}

		/**
		 * Straight pass-through for raw SQL, no substitutions
		 *
		 * @param sqlFragment An SQL fragement, like "foo > 10"
		 * @return "this"
		 */
		public QualifierBuilder where(String sqlFragment) {
			_appendDelimiterIfNecessary();
			sql.append(sqlFragment);
			empty = false;
			return this;
		}

		/**
		 * Straight pass-through for raw SQL, no substitutions
		 *
		 * @param sqlFragment An SQL fragement, like "foo > 10"
		 * @return "this"
		 */
		public QualifierBuilder where(String sqlFragment, Object... bindings) {
			_appendDelimiterIfNecessary();
			sql.append(sqlFragment);
			SQLQueryBuilder.this.bindings.addAll(Arrays.asList(bindings));
			empty = false;
			return this;
		}

		/**
		 * Take something that looks like "SELECT * FROM foo WHERE foo IN ?" and
		 * replace the last "?" with a number of args, comma delimited.
		 *
		 * @param sqlFragment    The SQL
		 * @param multipleValues The var args
		 * @return "this"
		 */
		public QualifierBuilder whereIn(String sqlFragment, Object[] multipleValues) {
			_closeNestedQualifier();
			if (!(sqlFragment.endsWith("IN ?") || sqlFragment.endsWith("IN ?)"))) {
				throw new IllegalArgumentException("sqlFragment should end with exact string \" IN ?\", to be replaced by IN (?, ?, ?, ?, ...). Instead, we got: " + sqlFragment);
			}
			_appendDelimiterIfNecessary();

			if (multipleValues.length == 0) {
				sql.append("false");
				return this;
			}

			int qIndex = sqlFragment.lastIndexOf("?");

			sql.append(sqlFragment.substring(0, qIndex));
			sql.append("(");
			for (int i = 0; i < multipleValues.length; i++) {
				Object eachValue = multipleValues[i];
				if (i != 0)
					sql.append(", ");
				sql.append("?");
				bindings.add(eachValue);
			}

			if (sqlFragment.endsWith(")"))
				sql.append(sqlFragment.substring(qIndex + 1));
			else
				sql.append(")");
			empty = false;
			return this;
		}

		@NotNull
		private QualifierBuilder _getOrCreateNestedQualifierBuilder(LogicalOp newOp) {
			_closeNestedQualifier();
			_appendDelimiterIfNecessary();
			return nestedQualifierBuilder = new QualifierBuilder(newOp);
		}

		private void _closeNestedQualifier() {
			if (nestedQualifierBuilder != null) {
				nestedQualifierBuilder.close();
				nestedQualifierBuilder = null;
			}
		}

		/**
		 * Start a new nested "OR" builder, closing any nested builder
		 * that was opened before.
		 *
		 * @return The nested builder, for continued modification
		 */
		public QualifierBuilder or() {
			return _getOrCreateNestedQualifierBuilder(LogicalOp.or);
		}

		/**
		 * Start a new nested "AND" builder, closing any nested builder
		 * that was opened before.
		 *
		 * @return The nested builder, for continued modification
		 */
		public QualifierBuilder and() {
			return _getOrCreateNestedQualifierBuilder(LogicalOp.and);
		}

		private void close() {
			_closeNestedQualifier();
			if (delim != null)
				sql.append(")");
		}
	}
}

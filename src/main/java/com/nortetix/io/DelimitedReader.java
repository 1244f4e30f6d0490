package com.nortetix.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a class that reads rows of cells from a Reader. Typically these are
 * CSV (comma separated value) files but other formats can be parsed too.
 * If the column delimiter is null, each row is returned as a single cell.
 *
 *  The usage pattern is:
 *
 *  <code>
 *  BufferedReader reader = new BufferedReader(new FileReader("myFile.txt"));
 *  DelimitedReader dreader = new DelimitedReader("\n", ",");
 *  Iterator rowIterator = dreader.getRows(reader);
 *  while (rowIterator.hasNext()) {
 *        List items = (List) rowIterator.next();
 *        // do something with the list of strings
 *  }
 *  </code>
 *
 */
public class DelimitedReader {

	private String quoteChar = "\"";
	private char[] rowDelimiterArray;
	private char[] columnDelimiterArray;
	private int rowDelimLength;
	private int columnDelimLength;
	private Reader source;


	/**
	 *  Constructor for the DelimitedReader object
	 *
	 */
	public DelimitedReader(String rowDelimiter, String columnDelimiter) {

		rowDelimiterArray = rowDelimiter.toCharArray();
		rowDelimLength = rowDelimiterArray.length;

		if (columnDelimiter == null) {
			columnDelimiterArray = new char[1];
			columnDelimLength = -1;
		} else {
			columnDelimiterArray = columnDelimiter.toCharArray();
			columnDelimLength = columnDelimiterArray.length;
		}
	}


	/**
	 *  Sets the QuoteChar attribute of the DelimitedReader object
	 *
	 *@param  quoteChar  The new QuoteChar value
	 */
	public void setQuoteChar(String quoteChar) {
		this.quoteChar = quoteChar;
	}


	/**
	 *  Returns an iterator over the rows of the given reader. Each row is a List of Strings.
	 *
	 *@return    The Rows value
	 */
	public Iterator getRows(Reader reader) {
		this.source = reader;
		if (!(source instanceof BufferedReader)) {
			source = new BufferedReader(source);
		}
		return new RowIterator((BufferedReader) source);
	}


	/**
	 * An iterator that returns each row as a list of cells.
	 */
	private class RowIterator implements Iterator {

		private RowIterator(BufferedReader source) {
			this.source = source;
		}


		/**
		 *  Reads ahead one character if needed; closes the source once the end is reached.
		 */
		@Override
		public boolean hasNext() {
			boolean result = true;
			try {
				if (reachedEnd) {
					result = false;
				} else {
					if (currentCell.length() == 0) {
						int nextChar = source.read();
						if (nextChar == -1) {
							result = false;
						} else {
							currentCell.append((char) nextChar);
							if (nextChar == columnDelimiterArray[columnDelimMark]) {
								columnDelimMark++;
							} else {
								columnDelimMark = 0;
							}
							if (nextChar == rowDelimiterArray[rowDelimMark]) {
								rowDelimMark++;
							} else {
								rowDelimMark = 0;
							}
						}
					}
				}
				if (!result) {
					source.close();
				}
			} catch (IOException exc) {
				throw new RuntimeException(exc);
			}
			return result;
		}


		@Override
		public Object next() {

			try {
				List<String> cells = new LinkedList<String>();

				while (true) {

					if (rowDelimMark == rowDelimLength) {
						break;
					}

					if (columnDelimMark == columnDelimLength) {
						cells.add(currentCell.substring(0, currentCell.length() - columnDelimLength));
						currentCell.delete(0, currentCell.length());
						columnDelimMark = 0;
						rowDelimMark = 0;
					} else {
						int nextChar = source.read();
						if (nextChar == -1) {
							reachedEnd = true;
							break;
						}
						currentCell.append((char) nextChar);
						if (nextChar == columnDelimiterArray[columnDelimMark]) {
							columnDelimMark++;
						} else {
							columnDelimMark = 0;
						}
						if (nextChar == rowDelimiterArray[rowDelimMark]) {
							rowDelimMark++;
						} else {
							rowDelimMark = 0;
						}
					}

				}

				// at the end of the input there is no row delimiter to strip
				cells.add(currentCell.substring(0, currentCell.length() - (reachedEnd ? 0 : rowDelimLength)));
				currentCell.delete(0, currentCell.length());
				columnDelimMark = 0;
				rowDelimMark = 0;

				return cells;
			} catch (IOException exc) {
				throw new RuntimeException(exc);
			}

		}


		/**
		 *@exception  UnsupportedOperationException  Always
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException("You cannot remove from this Iterator");
		}


		private BufferedReader source;
		private StringBuffer currentCell = new StringBuffer();
		private int rowDelimMark = 0;
		private int columnDelimMark = 0;
		private boolean reachedEnd = false;
	}

}

/*
 * FMRowVect is a Java view of a row list held by the parent process and identified by a token.
 * Every query is a fresh callback that sends the token and reads one reply, so nothing is cached
 * on the Java side. Each row comes back as another token, which is wrapped in an FMDataVect that
 * carries the same context and thread. The iterator fetches the size once and then calls get for
 * each index.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.io.DataInputStream;
import java.util.Iterator;

public class FMRowVect implements Iterable<FMDataVect> {
	
	private final long cToken;
	private final Thread filemakerThread;
	private final PluginContext context;
	
	public FMRowVect(PluginContext context, long cToken, Thread filemakerThread) {
		this.context = context;
		this.cToken = cToken;
		this.filemakerThread = filemakerThread;
	}

	public int size() {
		return context.callback(CodeToParent.getRowVectSize, out -> out.writeLong(cToken),
				DataInputStream::readInt);
	}
	
	public boolean isEmpty() {
		return context.callback(CodeToParent.isRowVectEmpty, out -> out.writeLong(cToken),
				DataInputStream::readBoolean);
	}
	
	/**
	 * Sends the row list token and the index, and wraps the returned row token, which is valid on
	 * the same FileMaker thread.
	 */
	public FMDataVect get(int position) {
		return new FMDataVect(context,
				context.callback(
						CodeToParent.getRowVectData,
						out -> {
							out.writeLong(cToken);
							out.writeInt(position);
						}, DataInputStream::readLong),
				filemakerThread);
	}
	
	@Override
	public Iterator<FMDataVect> iterator() {
		return new Iterator<FMDataVect>() {
			int index = 0;
			// The size is read once when the iterator is created, so rows added or removed later
			// do not change how many are visited.
			int size = size();
			
			@Override
			public boolean hasNext() {
				return index < size;
			}

			@Override
			public FMDataVect next() {
				return get(index++);
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException("You cannot call remove on an FMRowVect");
			}
		};
	}
}

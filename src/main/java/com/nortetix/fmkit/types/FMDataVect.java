/*
 * Gives indexed and iterable read access to a host-side list of values. size and getData each send
 * a callback carrying the list token, and each element comes back as a new FMData wrapping its own
 * host token.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.util.Iterator;

/**
 * <p>Holds an array of FMData objects; also known as an FMTDataVect.</p>
 */
public class FMDataVect implements Iterable<FMData> {
    private final long cToken;
    private final Thread filemakerThread;
    private final PluginContext context;

    FMDataVect( PluginContext context, long cToken, Thread filemakerThread ) {
        this.context = context;
        this.cToken = cToken;
        this.filemakerThread = filemakerThread;
    }

    public int size() {
        return (int) context.callback(CodeToParent.getDataVectSize, o -> o.writeLong(cToken), d -> d.readInt() );
    }

    /**
     * Each call creates a new wrapper, and position goes to the host without a range check here.
     */
    public FMData getData( int position ) {
        return new FMData(
                (long) context.callback(
                        CodeToParent.getDataVectData,
                        o -> { o.writeLong(cToken); o.writeInt(position); },
                        d -> d.readLong()),
                filemakerThread);
    }

    @Override
    public Iterator<FMData> iterator() {
        return new Iterator<FMData>() {
            int index = 0;
            // The size is read once when the iterator is created, so hasNext does not see later
            // changes to the host list.
            int size = size();

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public FMData next() {
                return getData(index++);
            }

            @Override
            public void remove() {
                // The list is read-only through this iterator.
                throw new UnsupportedOperationException("You cannot call remove on an FMDataVect");
            }
        };
    }
}

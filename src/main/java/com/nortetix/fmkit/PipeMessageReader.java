/*
 * Reads a callback reply's payload from the pipe into a typed result.
 */
package com.nortetix.fmkit;

import java.io.IOException;

public interface PipeMessageReader<E> {
    E getResult(JackInputStream in) throws IOException;
}

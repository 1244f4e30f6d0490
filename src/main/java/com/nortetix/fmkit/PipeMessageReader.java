package com.nortetix.fmkit;

import java.io.IOException;

public interface PipeMessageReader<E> {
    E readMessage(JackInputStream in) throws IOException;
}

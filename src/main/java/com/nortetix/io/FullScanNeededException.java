package com.nortetix.io;

/**
 * It turns out that .docx, .xlsx, and .pptx files cannot be detected just by looking at the headers.
 * They must have their zip contents searched.
 */
public class FullScanNeededException extends Exception {
    private final FileType bestGuess;

    public FullScanNeededException(FileType bestGuess) {
        this.bestGuess = bestGuess;
    }

    public FileType getBestGuess() {
        return bestGuess;
    }
}

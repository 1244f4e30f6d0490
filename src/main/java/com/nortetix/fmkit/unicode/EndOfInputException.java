package com.nortetix.fmkit.unicode;

/**
 * The SCSU input ended in the middle of a sequence.
 */
public class EndOfInputException extends Exception {
}

package com.nortetix.format;

/**
 * The interface that is used by {@link WikiFormat}.
 */
public interface Wikifier extends Comparable {
    /**
     * Do the transformation of the specified line.  Convert it
     * to wiki format (HTML).
     *
     * @param line The current line that has been split off
     * @param toAppendTo A {@link StringBuffer} to which to append extra content
     *   if applicable.
     * @return The transformed text.
     */
    String wikify(String line, StringBuffer toAppendTo);

    /**
     * Get the priority for this Wikifier.  This is used in
     * {@link java.util.Collections#sort(java.util.List)} to order the Wikifiers
     * before they are applied.
     *
     * @return The priority for this Wikifier. The lower it is, the sooner it runs
     */
    int getPriority();

    /**
     * Called at the start and at the end of each invocation of
     * {@link WikiFormat#format(Object, StringBuffer, java.text.FieldPosition)}
     * in order to perform any cleanup (e.g. closing open brackets and
     * tags, completing floating input, etc.)
     *
     * @param toAppendTo A {@link StringBuffer} to which to append extra content
     *   if applicable.
     */
    void cleanup(StringBuffer toAppendTo);
}

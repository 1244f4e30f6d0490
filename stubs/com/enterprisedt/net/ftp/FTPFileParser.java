/* Replacement for the edtFTPj/PRO class FTPFileParser, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.text.ParseException;

/**
 * Turns one line of a LIST reply into an {@link FTPFile}. Subclasses need a public
 * no-argument constructor, because parsers may be loaded by class name.
 */
public abstract class FTPFileParser {

    /**
     * @param raw one listing line
     * @return the entry, or null for a line that holds none (e.g. "total 12")
     * @throws ParseException if the line is not in this parser's format
     */
    public abstract FTPFile parse(String raw) throws ParseException;
}

/* Replacement for the edtFTPj/PRO class FTPFileFactory, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses LIST replies, with a given parser or, by default, the UNIX or Windows
 * parser as each line's format says.
 */
public class FTPFileFactory {

    private static final FTPFileParser UNIX = new UnixFileParser();

    private static final FTPFileParser WINDOWS = new WindowsFileParser();

    /** the parser for every line, or null to pick per line */
    private final FTPFileParser parser;

    public FTPFileFactory() {
        this(null);
    }

    public FTPFileFactory(FTPFileParser parser) {
        this.parser = parser;
    }

    /**
     * @param lines listing lines
     * @return their entries, lines holding none left out
     */
    public FTPFile[] parse(String[] lines) throws ParseException {
        List<FTPFile> files = new ArrayList<FTPFile>();
        for (String line : lines) {
            FTPFileParser p = parser != null ? parser : WindowsFileParser.matches(line) ? WINDOWS : UNIX;
            FTPFile file = p.parse(line);
            if (file != null) {
                files.add(file);
            }
        }
        return files.toArray(new FTPFile[files.size()]);
    }
}

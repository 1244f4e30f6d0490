/* Replacement for the edtFTPj/PRO class ScriptCommandImpl, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.script;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the script commands: by default a command needs an open
 * connection and is recorded
 */
public abstract class ScriptCommandImpl implements ScriptCommand
{
    /** true if the command can only run on an open connection */
    private boolean mustBeConnected = true;

    public boolean isMustBeConnected()
    {
        return mustBeConnected;
    }

    public void setMustBeConnected(boolean mustBeConnected)
    {
        this.mustBeConnected = mustBeConnected;
    }

    public boolean recordable()
    {
        return true;
    }

    /**
     * Split arguments into file names at whitespace. A name in double
     * quotes may contain whitespace; the quotes are dropped.
     *
     * @param args  the arguments
     * @return the names, at least one ("" if there are none)
     */
    protected String[] filenameSplitter(String args)
    {
        List<String> names = new ArrayList<String>();
        StringBuilder name = null;
        boolean quoted = false;
        String text = (args != null) ? args : "";
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
                if (name == null)
                {
                    name = new StringBuilder();
                }
            }
            else if (!quoted && Character.isWhitespace(c))
            {
                if (name != null)
                {
                    names.add(name.toString());
                    name = null;
                }
            }
            else
            {
                if (name == null)
                {
                    name = new StringBuilder();
                }
                name.append(c);
            }
        }
        if (name != null)
        {
            names.add(name.toString());
        }
        if (names.isEmpty())
        {
            names.add("");
        }
        return names.toArray(new String[names.size()]);
    }
}

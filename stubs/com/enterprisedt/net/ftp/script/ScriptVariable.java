/* Replacement for the edtFTPj/PRO class ScriptVariable, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.script;

/**
 * A named value kept by the ScriptEngine
 */
public class ScriptVariable
{
    private final String value;

    public ScriptVariable(String name, String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}

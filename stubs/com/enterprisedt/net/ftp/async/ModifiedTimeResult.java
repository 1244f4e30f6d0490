/* Replacement for the edtFTPj/PRO class ModifiedTimeResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import java.util.Date;

/**
 * The result of getting or setting a file's modified time: endAsync() returns the time.
 */
public class ModifiedTimeResult extends AsyncResult<Date> {

    private final String remoteFileName;

    public ModifiedTimeResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public Date getModifiedTime() {
        return getResult();
    }

    public void setModifiedTime(Date modifiedTime) {
        setResult(modifiedTime);
    }
}

/* Replacement for the edtFTPj/PRO class FileTransferOutputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.OutputStream;

/**
 * A stream that writes a remote file as it is uploaded; close() ends the upload.
 */
public abstract class FileTransferOutputStream extends OutputStream {
}

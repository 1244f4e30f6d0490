/* Replacement for the edtFTPj/PRO class FileTransferInputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.InputStream;

/**
 * A stream that reads a remote file as it is downloaded.
 */
public abstract class FileTransferInputStream extends InputStream {
}

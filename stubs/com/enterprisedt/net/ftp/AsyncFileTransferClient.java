/* Replacement for the edtFTPj/PRO class AsyncFileTransferClient, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * The asynchronous client that owns an async result. SecureFileTransferClient passes none (null),
 * so this type has no members.
 */
public class AsyncFileTransferClient {
}

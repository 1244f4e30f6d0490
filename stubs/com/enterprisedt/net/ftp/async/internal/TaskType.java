/* Replacement for the edtFTPj/PRO class TaskType, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

/**
 * The operation a task performs.
 */
public enum TaskType {
    CONNECT,
    DISCONNECT,
    EXECUTE_COMMAND,
    GET_SYSTEM_TYPE,
    DIRECTORY_NAME_LIST,
    DIRECTORY_LIST,
    DIRECTORY_LIST_CALLBACK,
    DOWNLOAD_BYTE_ARRAY,
    DOWNLOAD_FILE,
    DOWNLOAD_STREAM,
    UPLOAD_FILE,
    UPLOAD_BYTE_ARRAY,
    UPLOAD_STREAM,
    SIZE,
    GET_MODIFIED_TIME,
    SET_MODIFIED_TIME,
    SET_PERMISSIONS,
    EXISTS,
    EXISTS_DIRECTORY,
    DELETE_FILE,
    DELETE_MULTIPLE_FILES,
    RENAME,
    CHANGE_DIRECTORY,
    CREATE_DIRECTORY,
    DELETE_DIRECTORY,
    UPLOAD_MULTIPLE,
    DOWNLOAD_MULTIPLE
}

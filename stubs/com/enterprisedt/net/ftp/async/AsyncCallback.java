/* Replacement for the edtFTPj/PRO interface AsyncCallback, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * Callbacks fired when an asynchronous operation has finished (done, failed or cancelled; see the result).
 * They run on a task thread and must not call endAsync() on another result.
 */
public interface AsyncCallback {

    interface Connect {
        void onConnect(ConnectResult result);
    }

    interface ExecuteCommand {
        void onExecuteCommand(ExecuteCommandResult result);
    }

    interface GetSystemType {
        void onGetSystemType(GetSystemTypeResult result);
    }

    interface DirectoryNameList {
        void onDirectoryNameList(DirectoryNameListResult result);
    }

    interface DirectoryListCallback {
        void onDirectoryListCallback(DirectoryListCallbackResult result);
    }

    interface DirectoryList {
        void onDirectoryList(DirectoryListResult result);
    }

    interface DownloadByteArray {
        void onDownloadByteArray(DownloadByteArrayResult result);
    }

    interface DownloadFile {
        void onDownloadFile(DownloadFileResult result);
    }

    interface DownloadStream {
        void onDownloadStream(DownloadStreamResult result);
    }

    interface UploadFile {
        void onUploadFile(UploadFileResult result);
    }

    interface UploadByteArray {
        void onUploadByteArray(UploadByteArrayResult result);
    }

    interface UploadStream {
        void onUploadStream(UploadStreamResult result);
    }

    interface Size {
        void onSize(SizeResult result);
    }

    interface GetModifiedTime {
        void onGetModifiedTime(ModifiedTimeResult result);
    }

    interface SetModifiedTime {
        void onSetModifiedTime(ModifiedTimeResult result);
    }

    interface SetPermissions {
        void onSetPermissions(PermissionsResult result);
    }

    interface Exists {
        void onExists(ExistsResult result);
    }

    interface DeleteFile {
        void onDeleteFile(DeleteFileResult result);
    }

    interface DeleteMultipleFiles {
        void onDeleteMultipleFiles(DeleteMultipleFilesResult result);
    }

    interface Rename {
        void onRename(RenameResult result);
    }

    interface ChangeDirectory {
        void onChangeDirectory(ChangeDirectoryResult result);
    }

    interface CreateDirectory {
        void onCreateDirectory(CreateDirectoryResult result);
    }

    interface DeleteDirectory {
        void onDeleteDirectory(DeleteDirectoryResult result);
    }

    interface UploadMultiple {
        void onUploadMultiple(UploadMultipleResult result);
    }

    interface DownloadMultiple {
        void onDownloadMultiple(DownloadMultipleResult result);
    }

    interface Disconnect {
        void onDisconnect(DisconnectResult result);
    }
}

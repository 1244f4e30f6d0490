package com.nortetix.ftpeek;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.DbxUserListFolderBuilder;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Interface to Dropbox using the Dropbox client api
 */
public class DropboxModel implements FTPInterface {

    private final static Logger log = Logger.getLogger(DropboxModel.class.getName());
    /** Optional base URL of a local Dropbox API stand-in (e.g. http://127.0.0.1:8080), see LocalDropboxRequestor */
    private static final String baseUrl = System.getProperty("com.nortetix.ftpeek.dropbox.baseUrl");
    private static final DbxRequestConfig requestConfig = baseUrl == null ? new DbxRequestConfig("text-edit/0.1")
            : DbxRequestConfig.newBuilder("text-edit/0.1").withHttpRequestor(new LocalDropboxRequestor(baseUrl)).build();
    private static final DbxAppInfo appInfo = new DbxAppInfo("YOUR_APP_KEY", "YOUR_APP_SECRET");
    private DbxClientV2 client;
    private String currentDir = "";

    /**
     * Connect to the Dropbox client using the access token
     * @param accessToken to authenticate against Dropbox
     * @throws DbxException Dropbox auth exception
     */
    public void connect(String accessToken) throws DbxException {
        client = new DbxClientV2(requestConfig, accessToken);

        // testing the connection
        log.info(client.users().getCurrentAccount().toStringMultiline());
    }

    /**
     * Generates an access token to authenticate the specified Dropbox account
     * @param authCode to authenticate with
     * @return an access token
     * @throws DbxException thrown if there is an error getting the access token
     */
    public static String generateAccessToken(String authCode) throws DbxException {
        DbxWebAuth auth = new DbxWebAuth(requestConfig, appInfo);
        DbxAuthFinish authFinish = auth.finishFromCode(authCode);
        return authFinish.getAccessToken();
    }

    /**
     * Returns the unique auth url for this user so they can obtain the code
     * needed to generate an access token
     * @return auth url
     */
    public static String generateAuthUrl() {
        DbxWebAuth auth = new DbxWebAuth(requestConfig, appInfo);
        DbxWebAuth.Request authRequest = DbxWebAuth.newRequestBuilder().withNoRedirect().build();
        return auth.authorize(authRequest);
    }

	@Override
	public void connect(String host, String username, String password)
	{
		// NOTE this isn't being used for this implementation
	}

	@Override
	public String[] getFileList() throws IOException
	{
		return getFileList("");
	}

	@Override
	public String[] getFileList(String dirName) throws IOException
	{
		connectCheck();

		try {
			DbxUserFilesRequests files = client.files();
			DbxUserListFolderBuilder builder = files.listFolderBuilder(getFullPath(currentDir, dirName));
			ListFolderResult result = builder.start();

			ArrayList<Metadata> metadata = new ArrayList<>(result.getEntries());
			while (result.getHasMore())
			{
				result = files.listFolderContinue(result.getCursor());
				metadata.addAll(result.getEntries());
			}

			return metadata.stream().map(Metadata::getPathDisplay).toArray(String[]::new);
		} catch (DbxException e) {
			throw new IOException(e);
		}

	}

	@Override
	public void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress) throws IOException
	{
		connectCheck();

		try {
			String path = getFullPath(currentDir, remoteFilePath);
			InputStream inputStream = client.files().download(path).getInputStream();
			Metadata metadata = client.files().getMetadata(path);
			DbxDownloader<FileMetadata> dbx = new DbxDownloader<>((FileMetadata) metadata, inputStream);
			dbx.download(localFile);
		} catch (DbxException e) {
			throw new IOException(e);
		}

	}

	@Override
	public void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress) throws IOException
	{
		connectCheck();

		// Default Chunked Upload Size = 150 MB
		// Must upload larger files in chunks.
		long chunk = 150000000L;

		try {
			DbxUserFilesRequests files = client.files();
			if (fileSize < chunk)
			{
				// Uploads small files with one upload call.
				files.uploadBuilder(getFullPath(currentDir, remoteFile)).uploadAndFinish(localFile);
			}
			else
			{
				// number of bytes uploaded so far in the chunked method
				long offset = 0;

				// Lambda listening for progress updates while uploading
				// the chunks so that we can monitor the progress.
				IOUtil.ProgressListener progressListener = bytesWritten -> log.info(String
						.format("%d bytes written of %d", bytesWritten, fileSize));
				// Upload the first 150 mb
				// Uses a lambda to get the upload progress
				String sessionId = client.files().uploadSessionStart()
						.uploadAndFinish(localFile, chunk, progressListener)
						.getSessionId();

				offset += chunk;

				// Add to the offset of bytes uploaded to keep track of the
				// amount of files uploaded in chunks.
				UploadSessionCursor cursor = new UploadSessionCursor(sessionId,
						offset);

				while ((fileSize - offset) > 0)
				{
					// first compare the chunk size to the filesize in case
					// the last chunk is less than the web request data limit

					long numBytesToUpload = (fileSize - offset) > chunk ?
							chunk : fileSize - offset;

					client.files().uploadSessionAppendV2(cursor)
							.uploadAndFinish(localFile, numBytesToUpload, progressListener);
					offset += numBytesToUpload;
					cursor = new UploadSessionCursor(sessionId, offset);
				}

				// finish the session and commit the uploaded data to the file
				CommitInfo commitInfo = CommitInfo.newBuilder(getFullPath(currentDir, remoteFile)).
						withMode(WriteMode.ADD).
						build();
				client.files().uploadSessionFinish(cursor, commitInfo).
						uploadAndFinish(localFile, (fileSize - offset), progressListener);
			}
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void setFrame(Frame frame) {
		// NOTE not using it in this client
	}

	@Override
	public void disconnect()
	{
		client = null;
		currentDir = "";
	}

	@Override
	public void rename(String from, String to) throws IOException
	{
		connectCheck();

		try {
			client.files().moveV2(getFullPath(currentDir, from), getFullPath(currentDir, to));
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String getCurrentDir()
	{
		return currentDir;
	}

	@Override
	public void changeDir(String remoteDir)
	{
		currentDir = getFullPath(currentDir, remoteDir);
	}

	@Override
	public void changeDirUp()
	{
		while (currentDir.length() > 0) {
			currentDir = currentDir.substring(0, currentDir.length() - 1);
			if (currentDir.endsWith("/")) {
				currentDir = currentDir.substring(0, currentDir.length() - 1);
				break;
			}
		}
	}

	@Override
	public void changeDirRoot()
	{
		currentDir = "";
	}

	@Override
	public void deleteFile(String remoteFile, boolean useWildcards) throws IOException
	{
		connectCheck();

		try {
			client.files().deleteV2(getFullPath(currentDir, remoteFile));
		} catch (DbxException e) {
			// TODO handle batch deleting folders + files, and wildcard stuff
			throw new IOException(e);
		}
	}

	@Override
	public void deleteDir(String remoteDir, boolean recursive) throws IOException
	{
		connectCheck();

		try {
			client.files().deleteV2(getFullPath(currentDir, remoteDir));
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void makeDir(String remoteDir) throws IOException
	{
		connectCheck();

		try {
			client.files().createFolderV2(getFullPath(currentDir, remoteDir));
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean isConnected()
	{
		return client != null;
	}

	@Override
	public boolean exists(String path) throws IOException
	{
		connectCheck();

		String fullPath = getFullPath(currentDir, path);

		try {
			client.files().getMetadata(fullPath);
			return true;
		} catch (GetMetadataErrorException e) {
			if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) return false;
			throw new IOException(e);
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public long getSize(String path) throws IOException
	{
		connectCheck();

		String fullPath = getFullPath(currentDir, path);

		try {
			return ((FileMetadata) client.files().getMetadata(fullPath)).getSize();
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Date getModDate(String path) throws IOException
	{
		connectCheck();

		String fullPath = getFullPath(currentDir, path);

		try {
			return  ((FileMetadata) client.files().getMetadata(fullPath)).getServerModified();
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String executeCommand(String command)
	{
		// the Dropbox Java SDK doesn't provide a way to execute any commands like FTP/SSH does
		throw new UnsupportedOperationException("This operation is not supported for Dropbox");
	}

	@Override
	public void deleteLocalFile(String localFile)
	{
		// nothing to do for Dropbox
	}

	private void connectCheck()
	{
		if (client == null) throw new NullPointerException("You must connect to Dropbox before performing this operation");
	}

	@NotNull
	private String getFullPath(@NotNull String base, @NotNull String remoteFile)
	{
		String slash = "/";

		if (base.endsWith("/"))
		{
			// get rid of trailing /
			base = base.substring(0, base.length() - 1);
		}
		else if (base.length() == 0)
		{
			// support for dir up when exactly 1 level
			base = "/";
		}

		// a leading / makes the remote file absolute
		String relative = remoteFile;
		if (remoteFile.startsWith(slash)) { base = ""; relative = remoteFile.substring(1); }

		// Dropbox names the root "" and joins with /
		String fullPath = (base.equals(slash) ? "" : base) + (relative.isEmpty() ? "" : slash + relative);

		return fullPath;
	}
}

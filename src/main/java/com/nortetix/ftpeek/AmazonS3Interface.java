package com.nortetix.ftpeek;

import java.util.Date;

public interface AmazonS3Interface
{

	/**
	 * creates a new bucket
	 * @param newBucketName new name of the bucket
	 * @param ssl true if SSL is enabled
	 */
	void createBucket(String newBucketName, boolean ssl);

	/**
	 * delete the specified bucket
	 * @param bucketToDelete to be deleted
	 * @param ssl true if SSL is enabled
	 */
	void deleteBucket(String bucketToDelete, boolean ssl);

	/**
	 * get a list of all of the buckets that user has access to
	 * @param ssl true if SSL is enabled
	 *
	 * @return bucket names
	 */
	String[] getBucketList(boolean ssl);

	/**
	 * gets a list of all of the files in the specified bucket
	 * @param bucket to get everything in
	 * @param ssl true if SSL is enabled
	 */
	String[] getFileList(String bucket, boolean ssl);

	/**
	 * uploads the local file to the specified file in the specified bucket
	 * @param bucket to upload it to
	 * @param remoteFile to upload to
	 * @param localFile to upload
	 * @param ssl true if SSL is enabled
	 */
	void uploadFile(String bucket, String remoteFile, String localFile, boolean ssl);

	/**
	 * downloads the specified remote file to specified location on local machine
	 * @param bucket file is in
	 * @param remoteFile to download
	 * @param localFilePath destination
	 * @param ssl true if SSL is enabled
	 */
	void downloadFile(String bucket, String remoteFile, String localFilePath, boolean ssl);

	/**
	 * delete the specified file from the bucket
	 * @param bucket file is in
	 * @param fileToDelete name of file to delete
	 * @param ssl true if SSL is enabled
	 */
	void deleteFile(String bucket, String fileToDelete, boolean ssl);

	/* disconnects the session */
	void disconnect();

	/**
	 * copies the specified file to the destination and deletes the original
	 * @param sourceBucket bucket the file is in
	 * @param destBucket bucket to copy the file to
	 * @param sourceFile to be renamed
	 * @param destFile new name of the file
	 * @param ssl true if SSL is enabled
	 * @return the key of the new file
	 */
	String rename(String sourceBucket, String destBucket, String sourceFile, String destFile, boolean ssl);

	/**
	 * checks to see if the client is connected or not
	 *
	 * @return connected
	 */
	boolean isConnected();

	/**
	 * gets size in bytes of specified remote file
	 * @param bucket file is in
	 * @param remoteFilePath for which the size is wanted
	 * @return size
	 */
	long getSize(String bucket, String remoteFilePath, boolean ssl);

	/**
	 * gets the mod date of the specified remote file
	 * @param bucket file is in
	 * @param remoteFilePath to get mod date of
	 * @return modDate
	 */
	Date getModDate(String bucket, String remoteFilePath, boolean ssl);

}

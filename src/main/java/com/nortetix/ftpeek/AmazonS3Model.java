/*
 * Carries out S3 bucket and object operations for AmazonS3Interface by building request objects
 * around one shared Signer and calling them. Each operation turns an IOException into a
 * RuntimeException whose message names the step that failed. The Signer is the only state: the
 * constructor creates it from the key pair, disconnect clears it, and isConnected checks it. Every
 * call passes its ssl flag straight to the request, and rename reuses deleteFile after copying.
 */
package com.nortetix.ftpeek;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;
import com.nortetix.aws.s3.DeleteBucketRequest;
import com.nortetix.aws.s3.DeleteObjectRequest;
import com.nortetix.aws.s3.GetBucketRequest;
import com.nortetix.aws.s3.GetBucketResult;
import com.nortetix.aws.s3.GetObjectRequest;
import com.nortetix.aws.s3.ObjectHeader;
import com.nortetix.aws.s3.PutBucketRequest;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.S3ObjectResult;
import com.nortetix.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class AmazonS3Model implements AmazonS3Interface
{
	/**
	 * Gives every request its credentials; null means disconnected, and later calls would hand
	 * null to the request constructors.
	 */
	private Signer signer;

	public AmazonS3Model(String amazonAccessKey, String amazonSecretKey)
	{
		signer = new Signer(amazonAccessKey, amazonSecretKey);
	}

	@Override
	public String[] getBucketList(boolean ssl)
	{
		throw new RuntimeException("Unimplemented, not sure how to get list of buckets");
	}

	@Override
	public void createBucket(String bucketNameToCreate, boolean ssl)
	{
		try
		{
			PutBucketRequest putBucketRequest = new PutBucketRequest(signer, bucketNameToCreate, ssl);
			putBucketRequest.call();
		} catch (IOException e)
		{
			throw new RuntimeException("Error creating a new bucket", e);
		} catch (BucketAlreadyOwnedByYouException e)
		{
			// This case is also rethrown as a RuntimeException, so callers tell it apart from an
			// I/O failure only by message or cause.
			throw new RuntimeException("A bucket already exists with this name", e);
		}
	}

	@Override
	public void deleteBucket(String bucketNameToDelete, boolean ssl)
	{
		try
		{
			DeleteBucketRequest deleteBucket = new DeleteBucketRequest(signer, ssl, bucketNameToDelete);
			deleteBucket.call();
		} catch (IOException e)
		{
			throw new RuntimeException("Error deleting specified bucket", e);
		}
	}

	@Override
	public String[] getFileList(String bucketName, boolean ssl)
	{
		try
		{
			GetBucketResult bucketResult = new GetBucketRequest(signer, ssl, bucketName).call();
			int numberOfObjects = bucketResult.getObjectHeaders().size();
			// An empty bucket yields a zero-length array, never null, so callers can iterate
			// without a check.
			if (numberOfObjects == 0)
			{
				return new String[0];
			}

			String[] fileNameArray = new String[numberOfObjects];
			for (int i = 0; i < numberOfObjects; i++)
			{
				// Keys are copied in the order getObjectHeaders returns them; the cast is needed
				// because the list elements are not typed as ObjectHeader.
				fileNameArray[i] = ((ObjectHeader) bucketResult.getObjectHeaders().get(i)).getKey();
			}
			return fileNameArray;
		} catch (IOException e)
		{
			throw new RuntimeException("Error retrieving list of objects", e);
		}
	}

	@Override
	public void uploadFile(String bucketName, String remoteFile, String localFile, boolean ssl)
	{
		try
		{
			File fileToUpload = new File(localFile);
			// The local path is only wrapped in a File here; reading it is left to
			// PutObjectRequest.call.
			PutObjectRequest put = new PutObjectRequest(signer, ssl, bucketName, remoteFile, fileToUpload);
			put.call();
		} catch (IOException e)
		{
			throw new RuntimeException("Error uploading the file to S3", e);
		}
	}

	@Override
	public void downloadFile(String bucketName, String remoteFile, String localFilePath, boolean ssl)
	{
		InputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try
		{
			GetObjectRequest request = new GetObjectRequest(signer, ssl, bucketName, remoteFile);
			S3ObjectResult downloadResult = request.call();
			inputStream = downloadResult.getInputStream();

			// strip the directory structure of the specified remote file name
			String downloadedObjectKey = downloadResult.getKey();
			// The name comes from the key in the result, not from the remoteFile argument.
			if (downloadedObjectKey.contains("/"))
			{
				int indexOfLastForwardSlash = downloadedObjectKey.lastIndexOf("/");
				// The substring starts at the slash and keeps it, so "photos/trip/x.jpg" becomes
				// "/x.jpg", which File(parent, child) still places under localFilePath.
				downloadedObjectKey = downloadedObjectKey.substring(indexOfLastForwardSlash, downloadedObjectKey.length());
			}

			// prepare the local file for creation
			if (!localFilePath.matches(".*[/]$"))
			{
				// The regex tests for a trailing slash, so "/tmp/dl" becomes "/tmp/dl/" while
				// "/tmp/dl/" is left unchanged.
				localFilePath += "/";
			}
			File localFileToCreate = new File(localFilePath, downloadedObjectKey);

			// write the newly downloaded file
			outputStream = new BufferedOutputStream(new FileOutputStream(localFileToCreate));
			// Copies the whole object to the file in 4096-byte chunks until the input stream ends.
			IOUtils.writeInputToOutput(inputStream, outputStream, 4096);
		} catch (IOException e)
		{
			throw new RuntimeException("Error downloading the specified file from S3", e);
		} finally
		{
			// Both streams are closed here, so they are released even when the download fails;
			// either may still be null if the failure came before it was opened.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}
	}

	@Override
	public void deleteFile(String bucketName, String remoteFile, boolean ssl)
	{
		try
		{
			new DeleteObjectRequest(signer, ssl, bucketName, remoteFile).call();
		} catch (IOException e)
		{
			throw new RuntimeException("Error deleting file from specified bucket", e);
		}
	}

	@Override
	public void disconnect()
	{
		// Dropping the signer is the whole disconnect; no request is sent.
		signer = null;
	}

	@Override
	public String rename(String sourceBucketName, String destBucketName, String sourceFile, String destFile, boolean ssl)
	{
		S3ObjectResult s3ObjectResult;
		try
		{
			// copy file
			PutObjectRequest putObjectRequest = new PutObjectRequest(signer, ssl, sourceBucketName, destBucketName, sourceFile, destFile);
			// Passing both buckets and both names makes this request a copy; the delete runs only
			// after the copy succeeds. If the delete fails, deleteFile throws its own
			// RuntimeException, which is not caught here, and the copy stays in place.
			s3ObjectResult = putObjectRequest.call();

			// delete original
			deleteFile(sourceBucketName, sourceFile, ssl);
		} catch (IOException e)
		{
			throw new RuntimeException("Error renaming the specified file", e);
		}

		// return new name of the file
		return s3ObjectResult.getKey();
	}

	@Override
	public boolean isConnected() {
		return signer != null;
	}

	/**
	 * gets size in bytes of specified remote file
	 * @param bucketName file is in
	 * @param remoteFile for which the size is wanted
	 * @return size
	 */
	@Override
	public long getSize(String bucketName, String remoteFile, boolean ssl)
	{
		try
		{
			GetObjectRequest getObjectRequest = new GetObjectRequest(signer, ssl, bucketName, remoteFile);
			// The request is flagged with setHead before call, so the size is read from the
			// returned result rather than from a streamed body.
			getObjectRequest.setHead(true);
			S3ObjectResult objectResult = getObjectRequest.call();
			long remoteFileSize = objectResult.getSize();
			return remoteFileSize;
		} catch (IOException e)
		{
			throw new RuntimeException("Error retrieving the specified object", e);
		}
	}

	@Override
	public Date getModDate(String bucketName, String remoteFile, boolean ssl)
	{
		try
		{
			GetObjectRequest getObjectRequest = new GetObjectRequest(signer, ssl, bucketName, remoteFile);
			getObjectRequest.setHead(true);
			S3ObjectResult objectResult = getObjectRequest.call();
			// Uses the same setHead request as getSize, but returns the last-modified date instead
			// of the size.
			Date lastModified = objectResult.getLastModified();
			return lastModified;
		} catch (IOException e)
		{
			throw new RuntimeException("Error retrieving the specified object", e);
		}

	}

}

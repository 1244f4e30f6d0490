/*
 * Gives an FTP-style client interface over a single S3 bucket, turning file and directory
 * operations into signed S3 requests. connect builds the Signer and picks the bucket, and it must
 * run before any request, since every request uses that Signer. A current-directory key prefix
 * stands in for the working directory: changeDir, changeDirUp and changeDirRoot edit it, and
 * remotePathToKey resolves relative names against it. getFileList caches each listed object's
 * header so that getSize and getModDate can skip a HEAD request. Deleting many objects goes
 * through a batch helper that spreads the requests over a thread pool.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchKeyException;
import com.nortetix.aws.s3.DeleteObjectRequest;
import com.nortetix.aws.s3.GetBucketRequest;
import com.nortetix.aws.s3.GetBucketResult;
import com.nortetix.aws.s3.GetObjectRequest;
import com.nortetix.aws.s3.ObjectHeader;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.S3ObjectResult;
import com.nortetix.format.FlexibleDateFormat;
import com.nortetix.io.IOUtils;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class S3Interface implements FTPInterface {
	static final private Logger log = Logger.getLogger(S3Interface.class.getName());

	private Signer signer;
	private String bucket;
	/**
	 * Either empty, meaning the bucket root, or a key prefix ending in '/', as produced by
	 * remotePathToKey with isDir true.
	 */
	private String prefix = "";
	
	/**
	 * Maps names as returned by the latest getFileList (relative to the listed prefix) to their
	 * headers; each listing replaces the whole map.
	 */
	private Map<String, ObjectHeader> lastHeaders = new HashMap();

	@Override
	public void connect(String regionAndBucket, String username, String password) throws FTPException, IOException {
		// The split is at the first slash, so the region code is the text before it and everything
		// after it, including any further slashes, becomes the bucket name.
		int slashIndex = regionAndBucket.indexOf('/');
		if (slashIndex == -1)
			throw new IllegalArgumentException(
				"Invalid regionAndBucket: " + regionAndBucket + 
				". Correct format would look like 'us-east-1/static.files.example'"
			);
		String region = regionAndBucket.substring(0, slashIndex);
		bucket = regionAndBucket.substring(slashIndex + 1);
		signer = new Signer(username, password, Region.getRegionByCode(region));
	}

	@Override
	public String[] getFileList() throws FTPException, IOException {
		return getFileList("");
	}

	@Override
	public String[] getFileList(String dirName) throws FTPException, IOException {
		String tempPrefix = remotePathToKey(dirName, true);
		GetBucketResult bucketResult = new GetBucketRequest(signer, true, bucket)
				.setPrefix(tempPrefix)
				.setDelimiter("/")
				.call();
		// Cleared only after the request returns, so a failed listing leaves the previous cache in
		// place.
		lastHeaders.clear();
		List<ObjectHeader> headers = bucketResult.getObjectHeaders();
		List<String> subdirs = bucketResult.getSubdirs();
		String[] result = new String[headers.size() + subdirs.size()];
		int resultIndex = -1;
		// Every returned key and subdir begins with the requested prefix, so cutting off this many
		// characters gives names relative to the listed directory, e.g. "docs/a.txt" under "docs/"
		// becomes "a.txt".
		int index = tempPrefix.length();
		
		// Objects fill the array first and subdirectories follow, and only the objects are cached
		// as headers.
		for (ObjectHeader header : headers) {
			resultIndex++;
			result[resultIndex] = header.getKey().substring(index);
			lastHeaders.put(result[resultIndex], header);
		}
		
		for (String subdir : subdirs) {
			resultIndex++;
			result[resultIndex] = subdir.substring(index);
		}
		return result;
	}

	@Override
	public void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress) throws IOException, FTPException {
		S3ObjectResult result = new GetObjectRequest(signer, true, bucket, remotePathToKey(remoteFilePath, false))
				.call();
		InputStream in = result.getInputStream();
		try {
			IOUtils.writeInputToOutput (in, localFile, 8192);
		}
		finally {
			in.close();
		}
	}

	/**
	 * Names with a slash are taken as bucket-absolute after dropping one leading '/'; other names
	 * are joined to the current prefix. For example, with prefix "docs/", "a.txt" becomes
	 * "docs/a.txt", "/img/x.png" becomes "img/x.png", and "sub" with isDir gives "docs/sub/". An
	 * empty result gets no slash, so the root stays "".
	 */
	private String remotePathToKey(String remoteFilePath, boolean isDir) {
		String result;
		if (remoteFilePath.length() > 0 && remoteFilePath.indexOf('/') != -1) //If it contains a slash we're going to assume its a full path
			result = remoteFilePath.startsWith("/") ? remoteFilePath.substring(1) : remoteFilePath;
		else
			result = prefix + remoteFilePath;
		if (isDir && result.length() > 0 && result.charAt(result.length() - 1) != '/')
			result += '/';
		return result;
	}

	@Override
	public void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress) throws FTPException, IOException {
		new PutObjectRequest(
				signer,
				true,
				bucket,
				remotePathToKey(remoteFile, false),
				localFile,
				fileSize
		).call();
	}

	@Override
	public void setFrame(Frame frame) {
	}

	@Override
	public void disconnect() throws FTPException, IOException {
		signer = null;
	}

	@Override
	public void rename(String from, String to) throws FTPException, IOException {
		// The new key is written first and the old one is deleted afterwards, so if the put
		// throws, the delete is never reached and the original object stays.
		new PutObjectRequest(
			signer,
			true,
			bucket,
			bucket,
			remotePathToKey(from, false),
			remotePathToKey(to, false)
		).call();
		
		new DeleteObjectRequest(
			signer,
			true,
			bucket,
			remotePathToKey(from, false)
		).call();
	}

	@Override
	public String getCurrentDir() throws FTPException, IOException {
		// The root is shown as "/" because the root prefix is the empty string.
		return prefix.length() == 0 ? "/" : prefix;
	}

	@Override
	public void changeDir(String remoteDir) throws FTPException, IOException {
		prefix = remotePathToKey(remoteDir, true);
	}

	@Override
	public void changeDirUp() throws FTPException, IOException {
		if (!prefix.isEmpty()) {
			//We add -2 here because the prefix always ends with / and if we
			//found it there, that's not the one we want, we want the previous one
			int slashIndex = prefix.lastIndexOf('/', prefix.length() - 2);
			// For example, "a/b/" searches from index 2, finds '/' at 1 and becomes "a/"; "a/"
			// searches from index 0, finds none (-1) and becomes "".
			prefix = prefix.substring(0, slashIndex + 1);
		}
	}

	@Override
	public void changeDirRoot() throws FTPException, IOException {
		prefix = "";
	}

	@Override
	public void deleteFile(String remoteFile, boolean useWildcards) throws FTPException, IOException, ParseException {
		// A trailing slash names a directory-style key, which deleteDir handles.
		if (remoteFile.endsWith("/"))
			throw new FTPException("You cannot use deleteFile for a file that ends with a slash; use deleteDir instead.");
		
		if (useWildcards) {
			int slashIndex = remoteFile.lastIndexOf('/');
			String parentDir = remoteFile.substring(0, slashIndex + 1);
			String tempPrefix = remotePathToKey(parentDir, true);
			GetBucketResult bucketResult = new GetBucketRequest(signer, true, bucket)
				.setPrefix(tempPrefix)
				.setDelimiter("/")
				.call();
			List<ObjectHeader> filesToDelete = new ArrayList(bucketResult.getObjectHeaders().size());
			// The wildcard applies only to the last path segment; the objects come from a
			// delimited listing of the parent, so subdirectories are never matched.
			String matchingPattern = remoteFile.substring(slashIndex + 1);
			StringBuilder regex = new StringBuilder();
			String delim = "^";
			// Each '*' turns into ".*" between quoted literal segments. "*.txt" splits into "" and
			// ".txt", giving ^.*\Q.txt\E$. Because split drops trailing empty strings, "log*"
			// yields only "log", and the check below must add the final ".*" to give ^\Qlog\E.*$.
			String[] segments = matchingPattern.split("\\*");
			for (String segment : segments) {
				regex.append(delim);
				if (segment.length() > 0)
					regex.append(Pattern.quote(segment));
				delim = ".*";
			}
			if (matchingPattern.endsWith("*"))
				regex.append(".*");
			regex.append('$');
			Pattern compiledPattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
			
			for (ObjectHeader header : bucketResult.getObjectHeaders()) {
				// Matching uses the name relative to the parent prefix, case-insensitively.
				String filename = header.getKey().substring(tempPrefix.length());
				if (compiledPattern.matcher(filename).matches())
					filesToDelete.add(header);
			}
			deleteS3ObjectBatch(filesToDelete);
		}
		else { //No wildcards: This is easy
			new DeleteObjectRequest(
				signer,
				true,
				bucket,
				remotePathToKey(remoteFile, false)
			).call();
		}
	}
	
	@Override
	public void deleteLocalFile(String localFile) throws IOException {
	}

	@Override
	public void deleteDir(String remoteDir, boolean recursive) throws FTPException, IOException, ParseException {
		// When recursive is false, nothing is deleted.
		if (recursive) {
			String tempPrefix = remotePathToKey(remoteDir, true);
			// With no delimiter, the listing returns every key under the prefix at any depth, so
			// all nested objects are deleted.
			GetBucketResult bucketResult = new GetBucketRequest(signer, true, bucket)
				.setPrefix(tempPrefix)
				.call();
			List<ObjectHeader> headers = bucketResult.getObjectHeaders();
			deleteS3ObjectBatch(headers);
		}
	}
	
	private void deleteS3ObjectBatch (final List<ObjectHeader> headers) throws IOException {
		List<Future> futures = Collections.emptyList();
		ExecutorService threadPool = null;
		// Eight or fewer deletes run one after another on the caller's thread; more than eight go
		// to a pool of 8 threads.
		if (headers.size() > 8) {
			futures = new ArrayList(headers.size());
			threadPool = Executors.newFixedThreadPool(8, new MyThreadFactory("Delete S3 objects recursively"));
		}
		for (final ObjectHeader header : headers) {
			Callable callable = new Callable() {
				@Override
				public Object call() throws IOException {
					new DeleteObjectRequest (
						signer,
						true,
						bucket,
						header.getKey()
					).call();
					return null;
				}
			};
			if (threadPool == null)
				try {
					callable.call();
				}
				catch (Exception e) {
					// IOException passes through unchanged to match the method signature; any
					// other checked exception is wrapped.
					if (e instanceof IOException)
						throw (IOException)e;
					else
						throw new RuntimeException (e);
				}
			else
				futures.add(threadPool.submit(callable));
		}
		if (threadPool != null) {
			// Each delete is awaited in order, and ThreadUtil.get is given IOException.class so
			// that failures of that type can surface as IOException.
			for (Future future : futures) {
				ThreadUtil.get(future, true, IOException.class);
			}
			threadPool.shutdown();
		}
	}

	@Override
	public void makeDir(String remoteDir) throws FTPException, IOException {
	}

	@Override
	public boolean isConnected() {
		return signer != null;
	}

	@Override
	public boolean exists(String path) throws FTPException, IOException {
		// Only a missing key gives false; any other failure of the HEAD request propagates.
		try {
			new GetObjectRequest (
				signer,
				true,
				bucket,
				remotePathToKey(path, false)
			)
				.setHead(true)
				.call();
			return true;
		}
		catch (NoSuchKeyException e) {
		}
		return false;
	}

	@Override
	public long getSize(String path) throws FTPException, IOException {
		// The lookup uses the path exactly as given, so it hits only when the caller passes a name
		// from the latest listing.
		ObjectHeader cachedHeader = lastHeaders.get(path);
		if (cachedHeader == null) {
			S3ObjectResult result = new GetObjectRequest (
				signer,
				true,
				bucket,
				remotePathToKey(path, false)
			)
				.setHead(true)
				.call();
			return Long.valueOf(result.getConnection().getHeaderField("content-length"));
		}
		else
			return cachedHeader.getSize();
	}

	@Override
	public Date getModDate(String path) throws FTPException, IOException {
		ObjectHeader cachedHeader = lastHeaders.get(path);
		if (cachedHeader == null) {
			S3ObjectResult result = new GetObjectRequest(
				signer,
				true,
				bucket,
				remotePathToKey(path, false)
			)
			.setHead(true)
			.call();
			
			String lastModifiedString = result.getConnection().getHeaderField("Last-Modified");
			DateFormat df = new FlexibleDateFormat();
			try {
				return df.parse(lastModifiedString);
			}
			catch (ParseException e) {
				log.log(Level.SEVERE, "Could not parse date string: " + lastModifiedString, e);
			}
			// If the Last-Modified header cannot be parsed, the error is logged and the current
			// time is returned instead of throwing.
			return new Date();
		}
		else
			return cachedHeader.getLastModified();
	}

	@Override
	public String executeCommand(String command) throws FTPException, IOException {
		throw new UnsupportedOperationException("S3 does not support arbitrary text commands");
	}

}

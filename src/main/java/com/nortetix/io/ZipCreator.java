package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * A simple utility tool for creating zip files. It will accept a file or directory
 * as a source and create a zip file containing it and everything below it.
 */
public class ZipCreator {
	private static final Logger log = Logger.getLogger(ZipCreator.class.getName());

	/**
	 * this is the zip compression level, which can be 0-9 with
	 * 9 being the highest level of compression (and longer compression time)
	 */
	private Integer level;
	private long maximumZipSize = Long.MAX_VALUE;
	private long bytesWritten = 0;
	private boolean includeFolders = true;
	private FileFilter filter;


	public Integer getLevel() {
		return level;
	}
	
	
	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	public void setMaximumZipSize(long maximumZipSize) {
		this.maximumZipSize = maximumZipSize;
	}

	/**
	 * Zips the specified source file or directory into the destination file
	 * @param source the input file or directory
	 * @param destination the zip file to write to
	 * @param includeFolders whether directory entries and relative paths are stored
	 * @throws java.io.FileNotFoundException if the source does not exist
	 * @throws java.io.IOException if there is an error writing the zip file.
	 */
	public void createZip( File source, File destination, boolean includeFolders ) throws IOException{
		this.includeFolders = includeFolders;
		createZip(source, destination);
	}

	public	void	createZip( final File	source,
	                           final File   destination
	                           )
		throws  IOException
	{
		if(!source.exists()) {
			throw new FileNotFoundException(source.getPath());
		}
		if(!destination.getParentFile().exists() && !destination.getParentFile().mkdirs()) {
			throw new IOException("Could not create directory " + destination.getParentFile());
		}
        final ZipOutputStream output = new ZipOutputStream(new FileOutputStream(destination));
        try {
        	createZip(source, output);
        } finally {
        	output.close();
        }
	}

    public	void	createZip( final File	source,
                               final ZipOutputStream output
                               )
        throws  IOException
    {
        if(level != null) {
            output.setLevel(level);
        }

		byte[] buffer = new byte[ 16384 ];
        bytesWritten = 0;
        _zipRecursive(output, source.getParentFile(), source, buffer);
    }

	private void _zipRecursive( ZipOutputStream out, File rootFile, File fileOrDir, byte[] buffer )
        throws IOException
    {
        String relativePath;
        if( rootFile.equals( fileOrDir ) )
        {
            relativePath = "";
        }
        else 
        {
            relativePath = fileOrDir.getPath().substring(rootFile.getPath().length() +1);
        }
        
        // zip entry names always use '/' as separator, whatever the platform uses
        if ( !File.separator.equals( "/" ) )
        {
            relativePath = relativePath.replaceAll( "\\\\", "/" );
        }

        if( fileOrDir.isDirectory() )
        {
			if(includeFolders) {
				// write out directory name (since ZIP files need to be explicitly told to add directories)
				try {
					out.putNextEntry(new ZipEntry(relativePath + "/"));
				} catch (ZipException e) {
					log.fine("ZipCreator attempted to add duplicate entry \"" + fileOrDir.toString() + "\" to the zip file. This can probably be ignored");
				}
			}
			File[] subFiles = fileOrDir.listFiles( filter );
			if( subFiles == null ) {
				throw new RuntimeException("Could not get list of files for directory " + fileOrDir.getAbsolutePath());
			}
			out.closeEntry();
			for( File eachSubFile : subFiles ) {
				_zipRecursive( out, rootFile, eachSubFile, buffer );
			}
        }
        else if ( fileOrDir.exists() ) {
			ZipEntry zipEntry = new ZipEntry( includeFolders ? relativePath : fileOrDir.getName());
			zipEntry.setSize( fileOrDir.length() );
			zipEntry.setTime( fileOrDir.lastModified() );
    		try{
    			out.putNextEntry( zipEntry );
    			final	FileInputStream     input = new FileInputStream(fileOrDir);
    			try
    			{
    				int	lastBytesRead;

    				while( ( lastBytesRead = input.read( buffer ) ) != -1 )
    				{
    					out.write( buffer, 0, lastBytesRead );
    				}
    			}
    			finally
    			{
    				input.close();
    			}
    			out.closeEntry();
    			bytesWritten += fileOrDir.length();
                if( bytesWritten > maximumZipSize ) {
                    throw new ZipException("Maximum zip size of " + maximumZipSize + " exceeded");
                }
    		}
    		catch( ZipException e ) {
    		    log.fine("ZipCreator attempted to add duplicate entry \"" + fileOrDir.toString() + "\" to the zip file. In the case of DB downloads, this can probably be ignored");
    		}
        }
        else {
            log.warning("File could not be zipped because it does not exist: " + fileOrDir.getAbsolutePath());
        }
	}
}

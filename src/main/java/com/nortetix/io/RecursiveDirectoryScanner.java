package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

/**
 * An Iterator that recursively traverses a folder and its subfolders.
 */
public class RecursiveDirectoryScanner implements Iterator<File> {
	/**
	 * A stack of nested folders we are in
	 */
	private LinkedList<FolderContext> folderContexts = new LinkedList<FolderContext>();
	private @Nullable FileFilter filter;
	private File nextItem;
    private boolean followSymLinks = false;
	
	/**
	 * We create this iterator by giving it a top level folder.
	 */
	public RecursiveDirectoryScanner(File folder, @Nullable FileFilter filter){
		if (!folder.exists())
			throw new IllegalArgumentException("Folder " + folder + " does not exist");
		this.filter = filter;
		// push our top-level folder
		folderContexts.addLast(new FolderContext(folder));
		// populate the first item
		this.getNextItem();
	}

	@Override
	public boolean hasNext() {
		return this.nextItem != null;
	}

	@Override
	public File next() {
		File result = this.nextItem;
		this.getNextItem();
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("You cannot remove files from this iterator");
	}
	
	/**
	 * We get the next item from the stack.  If it's a folder then
	 * we signal to go look inside; if it's a file then we just 
	 * return the file as the result.
	 */
	private void getNextItem() {
		// first take care of the case when the last item was a folder
		// we switch context to the folder and continue
		if (this.nextItem != null) {
			if (nextItem.isDirectory()) {
                if (this.followSymLinks || !Files.isSymbolicLink(this.nextItem.toPath()))
				    this.folderContexts.addLast(new FolderContext(this.nextItem));
			}
		}
		FolderContext context = this.folderContexts.getLast();
		// if current context is exhausted, pop back up one level
		while (context.isFinished()) {
			this.folderContexts.removeLast();
			if (folderContexts.size() == 0) {
				this.nextItem = null;
				return;
			}
			context = this.folderContexts.getLast();
		}
		this.nextItem = context.getNext();
	}
	
	private class FolderContext {
		private final File[] items;
		private int index;
        public FolderContext(File dir){
        	if (!dir.exists())
        		throw new IllegalArgumentException(dir.toString() + " does not exist");
        	if (!dir.isDirectory())
        		throw new IllegalArgumentException(dir.toString() + " exists, but it is not a directory");
			if (!dir.canRead())
				throw new IllegalArgumentException(dir.toString() + " is not readable.");
			if (RecursiveDirectoryScanner.this.filter == null)
				items = dir.listFiles();
			else
				items = dir.listFiles(RecursiveDirectoryScanner.this.filter);
			if (items == null)
				throw new IllegalArgumentException(dir.toString() + " exists, but is not a valid folder");
			this.index = 0;
        }
        
        public boolean isFinished() {
        	return this.index == items.length;
        }

		public File getNext() {
			return items[index++];
		}
        
    }
}

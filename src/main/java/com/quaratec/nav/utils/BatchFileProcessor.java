/*
 * Moves or deletes lists of paths given relative to a source directory, and reports each handled
 * path to an optional Progress callback. moveFiles renames files into a target tree, then removes
 * source directories left empty. delete walks a tree depth-first, and deleteFiles removes the
 * named files first and the named directories last, in reverse order.
 */
package com.quaratec.nav.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BatchFileProcessor {
	
    public static interface Progress {
	public void onFile(String file);
    }
    
    /**
     * Names missing from fromDir are skipped with no callback. A directory entry only creates its
     * counterpart and is recorded, and its contents move only if they are listed too. Listing "a"
     * with "a/b.txt" lets "a" be removed at the end once it is empty.
     */
    public static void moveFiles(File fromDir, File toDir, final Collection<String> files, final boolean override_files, final Progress prg) throws IOException {
	
	if (!toDir.exists() && !toDir.mkdirs())
	    throw new IOException("Can't create base dir: " + toDir.getName());
	
	List<File> dirs = new ArrayList<File>();
	for (String file : files) {
	    File s = new File(fromDir, file);
	    if (!s.exists()) continue;
	    File d = new File(toDir, file);
	    if (s.isDirectory()) {
		if (!d.exists() && !d.mkdirs() )
		    throw new IOException("Can't create target dir: " + d.getName());
		dirs.add(s);
		if (prg!=null) {
		    prg.onFile(file);						
		}
		continue;
	    }
	    if ( d.exists() ) {
		// An existing target either aborts the whole batch or, when override_files is true, is
		// deleted before the rename.
		if ( !override_files ) throw new IOException("Target exists: " + d.getName()); 
		d.delete();
	    }
	    d.getParentFile().mkdirs();
	    if (!s.renameTo(d))
		throw new IOException("Can't move: " + d.getName());
	    if (prg!=null) {
		prg.onFile(file);						
	    }
	}
	
	for (File dir : dirs)
	    if ( dir.list().length==0 ) 
		dir.delete();
    }
    
    /**
     * Deletes children before their parent so the directory is empty when its own delete runs. The
     * callback gets the absolute path of each entry, and delete results are not checked.
     */
    public static void delete(File f, Progress prg) throws IOException {
	if (f.isDirectory()) {
	    for (File c : f.listFiles())
		delete(c, prg);
	}
	f.delete();
	if (prg!=null) {
	    prg.onFile(f.getAbsolutePath());
	}

    }
    
    public static void deleteFiles(File fromDir, final Collection<String> files, final Progress prg) throws IOException {

	List<File> dirs = new ArrayList<File>();
	for (String file : files) {
	    File s = new File(fromDir, file);
	    if (s.isDirectory())
		dirs.add(s);
	    else
		s.delete();
	    if (prg!=null) {
		prg.onFile(file);
	    }
	}
	
	// Reverse order means that for the list "a","a/b", "a/b" is deleted before "a". File.delete
	// removes only empty directories.
	for (int i = dirs.size() - 1; i >= 0; i--)
	    dirs.get(i).delete();
    }
}

/*
 * Copies a file or a whole directory tree to a destination path, and lists directory entries,
 * optionally split into files and folders. copy checks its arguments and hands off to
 * copyDirectory or copyFile; copyDirectory lists the source with listEntries, copies its plain
 * files, then recurses into each subdirectory. Whenever a target already exists, the optional
 * ICopyCallback picks skip, rename or overwrite, and with no callback the copy renames. The
 * helpers return 1 only for a skip, and that 1 ends the rest of the copy. A listing holds its
 * names until release is called; after that, size, get and iterator throw NullPointerException.
 */
package com.cm.crash;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class PathOperFunc {

	public static interface INameFilterTimeLimit extends INameFilter {
	}

	public static interface INameFilter {
	}

	public static interface ICopyCallback {

		/**
		 * Gives RENAME as the default conflict answer, so a subclass need not override onConflict.
		 */
		public static abstract class Stub implements ICopyCallback {
			@Override
			public int onConflict() {
				return ICopyCallback.CONFLICT_POLICY_RENAME;
			}
		}

		public static final int CONFLICT_POLICY_RENAME = 0;
		public static final int CONFLICT_POLICY_SKIP = 1;
		public static final int CONFLICT_POLICY_OVERWRITE = 2;

		/**
		 * Asked for each existing file target and for each non-directory path standing where a
		 * directory should go; a value other than the three constants makes that item return 0
		 * without being copied.
		 */
		public int onConflict();
	}

	/**
	 * Null arguments throw NullPointerException and empty strings throw IllegalArgumentException;
	 * a source that does not exist returns silently. The helpers' result, including a skip, is not
	 * reported to the caller.
	 */
	public static void copy(String sources, String destination, final ICopyCallback callback ) {
		/* Parameter validation */
		if ( null == sources || null == destination ) {
			throw new NullPointerException();
		}
		if ( sources.equals( "" ) || destination.equals( "" ) ) {
			throw new IllegalArgumentException();
		}

		final File src = new File( sources );
		if ( !src.exists() ) {
			return;
		}
		
		if ( src.isDirectory() ) {
			copyDirectory( src, destination, callback );
		} else {
			copyFile( src, destination, callback );
		}
		
	}

	/**
	 * Returns 1 when a conflict anywhere in the tree was answered with SKIP, which stops the copy
	 * at that point, and 0 otherwise. An existing destination directory is merged into: files land
	 * inside it, and each clashing file gets its own conflict decision.
	 */
	private static int copyDirectory( final File src, String destination, final ICopyCallback callback ) {
		if ( null != callback ) {
			src.getPath();
		}
		try {
			/* Prepare destination path */
			File dest = new File( destination );

			// The destination exists but is not a directory. SKIP returns 1; RENAME, or an
			// OVERWRITE whose delete succeeded, goes on to the copy; anything else returns 0.
			if ( dest.exists() && !dest.isDirectory() ) {
				int confilctPolicy = null != callback ? callback.onConflict() : ICopyCallback.CONFLICT_POLICY_RENAME;
				switch ( confilctPolicy ) {
					case ICopyCallback.CONFLICT_POLICY_SKIP:
						return 1;
					case ICopyCallback.CONFLICT_POLICY_RENAME:
						// The renamed path is written back to destination as well, because
						// targetPath below is built from that string.
						destination = firstFreeName( destination );
						dest = new File( destination );
						break;
					case ICopyCallback.CONFLICT_POLICY_OVERWRITE:
						/* delete further more try again */
						try {
							Commons.deleteContents( dest );
						} catch ( Exception e ) {
						}
						if ( !dest.exists() ) {
							break;
						} // else it is failed to delete it
					default:
						return 0;
				}
			}

			// mkdirs also creates missing parents; if it fails, nothing is copied and 0 is
			// returned.
			if ( !dest.exists() ) {
				if ( !dest.mkdirs() ) {
					return 0;
				}
			}

			/* Copy all contents of dir */
			IKStringList contents = PathOperFunc.listEntries( src.getPath() );
			if ( null == contents ) {
				return 0;
			}

			int rtn = 0;
			String sourcePath = FileUtils.addSlash(src.getPath());
			String targetPath = FileUtils.addSlash(destination);

			Queue<String> subdirs = new LinkedList<String>();
			try {
				// Subdirectories are only queued here, so every plain file of this level is copied
				// before any recursion and the listing is released before the subdirectories are
				// visited.
				for ( String name : contents ) {
					File file = new File( sourcePath + name );
					if ( file.isDirectory() ) {
						subdirs.offer( name );
					} else {
						rtn = copyFile( file, targetPath + name, callback );
						// A skipped file aborts the whole copy at once; the finally block still
						// releases the listing.
						if ( 1 == rtn ) {
							return 1;
						}
					}
				}
			} finally {
				contents.release();
			}

			// Subdirectories are copied in listing order; without a SKIP, the result is that of
			// the last file or subdirectory handled.
			for ( String subdir = null; null != ( subdir = subdirs.poll() ); ) {
				rtn = copyDirectory( new File( sourcePath + subdir ), targetPath + subdir, callback );
				if ( 1 == rtn ) {
					return 1;
				}
			}

			return rtn;
		} finally {
			if ( null != callback ) {
				src.getPath();
			}
		}
	}

	/**
	 * The first name beside a taken destination that is free: dest(1), dest(2), ...
	 */
	private static String firstFreeName( String destination ) {
		String name = destination;
		// Example: with out and out(1) both present, the loop tests out, then out(1), and returns
		// out(2). The suffix goes after the whole path, so a.txt becomes a.txt(1).
		for ( int i = 1; new File( name ).exists(); i++ ) {
			name = destination + "(" + i + ")";
		}
		return name;
	}

	/**
	 * Returns 1 only when the destination exists and the callback answers SKIP; every other
	 * outcome, including a failed copy, returns 0.
	 */
	private static int copyFile( final File src, String destination, final ICopyCallback callback ) {
		if ( null != callback ) {
			src.getPath();
		}
		try {
			/* Prepare destination path */
			File dest = new File( destination );
			if ( dest.exists() ) {
				int confilctPolicy = null != callback ? callback.onConflict() : ICopyCallback.CONFLICT_POLICY_RENAME;

				switch ( confilctPolicy ) {
					case ICopyCallback.CONFLICT_POLICY_SKIP:
						return 1;
					case ICopyCallback.CONFLICT_POLICY_RENAME:
						// Only the local File changes, so the copy goes to the first free name
						// beside destination.
						dest = new File( firstFreeName( destination ) );
						break;
					case ICopyCallback.CONFLICT_POLICY_OVERWRITE:
						try {
							Commons.deleteDirectory( dest );
						} catch ( Exception e ) {
						}
						// If the old target survived the delete, control falls through to default
						// and the file is left uncopied.
						if ( !dest.exists() ) {
							break;
						} // else it is failed to delete it

					default:
						return 0;
				}
			}

			try {
				// Any exception or error thrown while copying is caught here and turned into 0, so
				// one bad file does not stop the surrounding directory copy.
				boolean result = copyContents( src, dest );
				return ( !result ? 0 : 0 );
			} catch ( Exception e ) {
				return 0;
			} catch ( Throwable e ) {
				return 0;
			}
		} finally {
			if ( null != callback ) {
				src.getPath();
			}
		}
	}

	/**
	 * Returns true only when both streams opened and every byte was read and written without an
	 * IOException; opening the output creates or truncates dest.
	 */
	private static boolean copyContents( File src, File dest ) {
		FileInputStream fi = null;
		FileOutputStream fo = null;
		BufferedInputStream bi = null;
		BufferedOutputStream bo = null;
		try {
			try {
				fi = new FileInputStream( src );
				fo = new FileOutputStream( dest );
			} catch ( FileNotFoundException e ) {
			}
			// A FileNotFoundException leaves one or both streams null, so whichever stream did
			// open is closed before false is returned.
			if ( null == fi || null == fo ) {
				/* close whichever stream was opened */
				try {
					if ( null != fo ) {
						fo.close();
					}
					if ( null != fi ) {
						fi.close();
					}
				} catch ( IOException e ) {
					e.printStackTrace();
				}
				return false;
			}

			boolean result = true;
			try {
				bi = new BufferedInputStream( fi );
				bo = new BufferedOutputStream( fo );

				byte[] d = new byte[ 4096 ];
				// Reads until read reports -1 at end of stream and writes exactly the count read
				// each time, so the last partial 4096-byte block is not padded.
				for ( int readed = 0; -1 != ( readed = bi.read( d ) ); ) {
					bo.write( d, 0, readed );
				}
				bo.flush();
			} catch ( IOException e ) {
				// A read or write failure only flips the result; the streams are still closed
				// below.
				result = false;
			}

			try {
				bo.close();
				bi.close();
				fo.close();
				fi.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}

			return result;
		} catch ( Throwable e ) {
			/* close whatever was opened, then pass the failure on to the caller */
			try {
				if ( null != bo ) {
					bo.close();
				}
				if ( null != bi ) {
					bi.close();
				}
				if ( null != fo ) {
					fo.close();
				}
				if ( null != fi ) {
					fi.close();
				}
			} catch ( IOException e1 ) {
				e1.printStackTrace();
			}
			// Anything other than the IOException handled above leaves this method once its
			// streams are closed, and copyFile turns it into 0.
			throw e;
		}
	}

	private static String[] copyOf( String[] source, int length ) {
		assert ( source.length > length );
		/* Arrays.copyOf needs API level 9 */
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			return Arrays.copyOf( source, length );
		}
		String[] copy = new String[ length ];
		for ( int i = 0; i < length; i++ ) {
			copy[ i ] = source[ i ];
		}
		return copy;
	}
	
	public static interface IKStringList extends Iterable<String> {
		int size();

		String get( int position );

		void release();
	}
	
	public static interface IFilesAndFoldersStringList extends IKStringList {
		IKStringList getFiles();

		IKStringList getFolders();
	}
	
	/**
	 * Keeps a reference to the caller's array rather than a copy, so later changes to that array
	 * show through.
	 */
	static class ArrayStringList implements IKStringList {
		protected String[] entries = null;

		public ArrayStringList( String[] entries ) {
			if ( null == entries ) {
				throw new NullPointerException();
			}
			this.entries = entries;
		}

		@Override
		public Iterator<String> iterator() {
			/* If it is released, then raise an NullPointerException */
			final String[] items = this.entries;
			if ( null == items ) {
				throw new NullPointerException();
			}

			return new Iterator<String>() {
				private int position = 0;

				@Override
				public final boolean hasNext() {
					return position < items.length;
				}

				@Override
				public final String next() {
					return items[ position++ ];
				}

				@Override
				public final void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public final int size() {
			if ( null == this.entries ) {
				throw new NullPointerException();
			}
			return this.entries.length;
		}

		@Override
		public final String get( int position ) {
			if ( null == this.entries ) {
				throw new NullPointerException();
			}
			return this.entries[ position ];
		}

		@Override
		public void release() {
			this.entries = null;
		}
	}
	
	/**
	 * Returns null whenever File.list does, which happens for a path that is not a directory or on
	 * an I/O error; the caller owns the result and must release it.
	 */
	public static IFilesAndFoldersStringList listEntries( String path ) {
		File file = new File( path );

		final String[] list = file.list();
		if ( null == list ) {
			return null;
		}
		return new DirectoryListing( path, list );
	}
	
	static final class DirectoryListing extends ArrayStringList implements IFilesAndFoldersStringList {
		private String directoryPath = null;

		private ArrayStringList files = null;
		private ArrayStringList folders = null;

		/**
		 * super runs first, so null names throw NullPointerException before a null or empty path
		 * can throw IllegalArgumentException.
		 */
		public DirectoryListing( String path, String[] names ) {
			super( names );
			this.directoryPath = path;
			if ( TextUtils.isEmpty( this.directoryPath ) ) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Releases only the split lists still held here; lists already handed out by getFiles or
		 * getFolders belong to their callers.
		 */
		@Override
		public final void release() {
			if ( null != this.folders ) {
				this.folders.release();
				this.folders = null;
			}
			if ( null != this.files ) {
				this.files.release();
				this.files = null;
			}
			super.release();
		}

		@Override
		public final IKStringList getFiles() {
			if ( null != this.files ) {
				ArrayStringList f = this.files;
				this.files = null;
				return f;
			}

			this.splitEntries();

			if ( null != this.files ) {
				ArrayStringList f = this.files;
				this.files = null;
				return f;
			} else {
				return null;
			}
		}

		@Override
		public final IKStringList getFolders() {
			if ( null != this.folders ) {
				ArrayStringList f = this.folders;
				this.folders = null;
				return f;
			}

			this.splitEntries();

			if ( null != this.folders ) {
				ArrayStringList f = this.folders;
				this.folders = null;
				return f;
			} else {
				return null;
			}
		}

		/**
		 * Example: names a, b and c, with b a directory. The first call checks all three on disk
		 * and caches files [a, c] and folders [b]. After getFiles hands out [a, c], another
		 * getFiles call finds folders still cached and rebuilds files from the names missing from
		 * it, without touching the disk.
		 */
		private void splitEntries() {
			if ( null != this.folders ) {
				if ( null == this.files ) {
					String[] entries = this.entries;
					if ( null == entries ) { // released already
						return;
					}

					// When the other list is empty every name belongs here, so the whole array is
					// copied instead of being tested name by name.
					if ( null == this.folders.entries || 0 == this.folders.entries.length ) {
						this.files = new ArrayStringList( copyOf( entries, entries.length ) );
						return;
					}

					ArrayList<String> files = new ArrayList<String>();
					for ( String n : entries ) {
						if ( !containsEntry( this.folders.entries, n ) ) {
							files.add( n );
						}
					}

					String[] list = new String[ files.size() ];
					this.files = new ArrayStringList( files.toArray( list ) );
				}
				// else { files && folders already }
			} else {
				if ( null == this.files ) {
					ArrayList<String> files = new ArrayList<String>();
					ArrayList<String> folders = new ArrayList<String>();

					String[] entries = this.entries;
					if ( null == entries ) { // released already
						return;
					}

					for ( String n : entries ) {
						// Only this branch touches the disk. Names are resolved against
						// directoryPath, and a name whose isDirectory check fails, including one
						// removed since the listing, counts as a file.
						File f = new File( this.directoryPath, n );
						if ( f.isDirectory() ) {
							folders.add( n );
						} else {
							files.add( n );
						}
					}

					String[] list = new String[ files.size() ];
					this.files = new ArrayStringList( files.toArray( list ) );

					list = new String[ folders.size() ];
					this.folders = new ArrayStringList( folders.toArray( list ) );
					return;
				}

				/* files are known already, folders are the remaining entries */
				String[] entries = this.entries;
				if ( null == entries ) { // released already
					return;
				}

				if ( null == this.files.entries || 0 == this.files.entries.length ) {
					this.folders = new ArrayStringList( copyOf( entries, entries.length ) );
					return;
				}

				ArrayList<String> folders = new ArrayList<String>();
				for ( String n : entries ) {
					if ( !containsEntry( this.files.entries, n ) ) {
						folders.add( n );
					}
				}

				String[] list = new String[ folders.size() ];
				this.folders = new ArrayStringList( folders.toArray( list ) );
			}
		}

		/**
		 * A linear equals scan, so building one list from the other costs about the product of
		 * their sizes.
		 */
		private static boolean containsEntry( String[] list, String name ) {
			assert ( null != list && null != name );

			boolean rtn = false;
			for ( String li : list ) {
				if ( li.equals( name ) ) {
					rtn = true;
					break;
				}
			}
			return rtn;
		}
	}
}

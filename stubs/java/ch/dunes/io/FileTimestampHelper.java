// Stand-in for the workflow server's file change tracker: remembers when a file was last modified.
package ch.dunes.io;

import java.io.File;

public class FileTimestampHelper {
	private final File file;
	private final long lastModified;

	public FileTimestampHelper(File file) {
		this.file = file;
		this.lastModified = file.lastModified();
	}
}

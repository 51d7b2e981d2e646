/*
 * Holds one playlist track as four final strings set once by the constructor. The activities list
 * its title and branch on its type.
 */
package com.peldano.preetharpal;

/**
 * One track of a playlist. The file is a file name in the app's files directory or a stream URL,
 * and the type ("file" or "stream") says which.
 */
class AudioItem {
	
	final String file;
	final String title;
	final String description;
	final String type;
	
	AudioItem(final String file, final String title, final String description, final String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}

/*
 * Accepts a file name when the pattern matches anywhere in it, because find is used instead of a
 * full match.
 */
package de.talnolor.framework;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class PatternFileFilter implements FilenameFilter {
	final Pattern pattern;
PatternFileFilter(Pattern pattern) {
		this.pattern = pattern;
	}
	@Override
	public boolean accept(File dir, String filename) {
return pattern.matcher(filename).find();
	}
}

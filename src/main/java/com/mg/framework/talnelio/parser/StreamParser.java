/*
 * Implemented by parsers that turn an input stream into one result object.
 */
package com.mg.framework.talnelio.parser;

import java.io.InputStream;

public interface StreamParser {
	Object parse2(InputStream is);
}

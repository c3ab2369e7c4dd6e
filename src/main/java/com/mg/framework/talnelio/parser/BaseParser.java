/*
 * Common contract for parsers that turn an input stream into a model object.
 */
package com.mg.framework.talnelio.parser;

import java.io.InputStream;

public interface BaseParser {

	final String UTF8 = "UTF-8";

	public Object parse(InputStream in);

}

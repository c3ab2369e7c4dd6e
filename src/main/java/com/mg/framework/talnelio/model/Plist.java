package com.mg.framework.talnelio.model;

import java.util.HashMap;

/**
 * The key/value pairs of one plist document, as PListParser reads them (values as text).
 */
public class Plist extends HashMap<String, Object> {
}

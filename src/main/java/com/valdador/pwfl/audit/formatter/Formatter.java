package com.valdador.pwfl.audit.formatter;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** Turns an audit's stored parameters into ordered display entries. */
public abstract class Formatter {

    public abstract LinkedHashMap<String, String> format(HashMap<String, String> parameters);
}

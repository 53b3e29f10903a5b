// Stand-in for the Capacitor runtime (see README): a JavaScript array, kept by Android's org.json.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}

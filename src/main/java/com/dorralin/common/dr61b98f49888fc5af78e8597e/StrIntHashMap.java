/*
 * A String-to-Integer HashMap under its own type name, adding nothing.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import java.util.HashMap;

public class StrIntHashMap extends HashMap<String, Integer> {

}

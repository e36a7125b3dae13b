/*
 * Maps numeric shift states to message keys: 0 is an open shift and 1 to 3 are the outcomes of
 * closing it.
 */
package ru.vallera.operday.util;

import java.util.HashMap;
import java.util.Map;

public class ShiftUtils {
	/*
	 * Идентификаторы состояний смены 
	 */
	private static Map<Integer,String> stateStrings = new HashMap<>();
	static{
		stateStrings.put(1, "the.shift.was.closed.correctly");
		stateStrings.put(2, "the.correction.document.was.taken.into.account.while.closing.the.shift");
		stateStrings.put(3, "the.shift.was.closed.with.db.and.registry.data.mismatch");
		stateStrings.put(0, "the.shift.is.open");
	}
	
	public static String getStateDescription(int state){
		// Callers never get null: a state with no entry, such as 4 or -1, yields an empty string.
		String desc = stateStrings.get(state);
		return desc == null? "":desc;
	}

}

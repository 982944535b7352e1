/*
 * Interface for invoking a function by numeric id with one string argument.
 */
package com.ixnonex.luaj;

public interface LuaJInterface {
	public void callLuaFunctionWithString(int funcationId, String args);
}

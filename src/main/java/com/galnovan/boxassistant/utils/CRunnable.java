/*
 * Stores the constructor's arguments and a kind tag chosen by which constructor was called; run()
 * switches on that tag and passes the stored values to the matching hook. Strings are kept in the
 * Object fields and cast back in run().
 */
package com.galnovan.boxassistant.utils;

/**
 * A Runnable that carries its arguments. run() calls the hook that matches the constructor used;
 * a subclass overrides that hook. The hooks do nothing by default.
 */
public abstract class CRunnable implements Runnable {
	/**
	 * For example, new CRunnable("a", "b") picks the String, String constructor, so kind is
	 * STR_STR and run() calls runStr1Str2. The constructor is chosen from static types, so a
	 * String held in an Object variable goes to an Object constructor.
	 */
	private static final int INT = 1, OBJ_INT = 2, STR_STR = 3, STR_OBJ = 4, OBJ_OBJ = 5;
	private final int kind;
	private int int1;
	private Object obj1, obj2;

	public CRunnable(int int1) {
		kind = INT;
		this.int1 = int1;
	}

	public CRunnable(Object obj1, int int1) {
		kind = OBJ_INT;
		this.obj1 = obj1;
		this.int1 = int1;
	}

	public CRunnable(String str1, String str2) {
		kind = STR_STR;
		obj1 = str1;
		obj2 = str2;
	}

	public CRunnable(String str1, Object obj) {
		kind = STR_OBJ;
		obj1 = str1;
		obj2 = obj;
	}

	public CRunnable(Object obj1, Object obj2) {
		kind = OBJ_OBJ;
		this.obj1 = obj1;
		this.obj2 = obj2;
	}

	@Override
	public void run() {
		switch (kind) {
		case INT:
			runIntParam1(int1);
			break;
		case OBJ_INT:
			runObjParam1IntParam1(obj1, int1);
			break;
		case STR_STR:
			runStr1Str2((String) obj1, (String) obj2);
			break;
		case STR_OBJ:
			runStr1Obj1((String) obj1, obj2);
			break;
		// The default branch covers OBJ_OBJ, the only remaining kind.
		default:
			runObj1Obj2(obj1, obj2);
			break;
		}
	}

	public void runIntParam1(int int1) {
	}

	public void runObjParam1IntParam1(Object obj1, int int1) {
	}

	public void runStr1Str2(String str1, String str2) {
	}

	public void runStr1Obj1(String str1, Object obj1) {
	}

	public void runObj1Obj2(Object obj1, Object obj2) {
	}
}

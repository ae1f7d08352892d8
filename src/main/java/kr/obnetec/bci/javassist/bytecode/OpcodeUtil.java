/*
 * Helpers for raw JVM bytecode work: they classify opcodes, convert local-variable load and store
 * opcodes between their short forms such as aload_0 and their general forms, and print or copy
 * constant pool entries. Lookups scan small static int tables or use switch statements, and no
 * mutable state is shared, so every method can be called on its own. copyConstInfo rebuilds an
 * entry in the destination pool from the resolved strings and values of the source entry, not from
 * its raw indices, so member references get class and name-and-type entries added to the
 * destination through the addXxxrefInfo helpers.
 */
package kr.obnetec.bci.javassist.bytecode;

public class OpcodeUtil {

	/** Local variable load and store opcodes. */
	private final static int[] VAR_ACCESS_OPCODE = {
		/* aload		*/ 25,  /* astore */ 58, 
		/* aload_0	*/ 42,  /* astore_0 */ 75,
		/* aload_1	*/ 43,  /* astore_1 */ 76,
		/* aload_2	*/ 44,  /* astore_2 */ 77,
		/* aload_3	*/ 45,  /* astore_3 */ 78,
		/* iload		*/ 21,  /* istore */ 54,
		/* iload_0	*/ 26,  /* istore_0 */ 59,
		/* iload_1	*/ 27,  /* istore_1 */ 60,
		/* iload_2	*/ 28,  /* istore_2 */ 61,
		/* iload_3	*/ 29,  /* istore_3 */ 62,
		/* lload		*/ 22,  /* lstore */ 55,
		/* lload_0	*/ 30,  /* lstore_0 */ 63,
		/* lload_1	*/ 31,  /* lstore_1 */ 64,
		/* lload_2	*/ 32,  /* lstore_2 */ 65,
		/* lload_3	*/ 33,  /* lstore_3 */ 66,
		/* fload		*/ 23,  /* fstore */ 56,
		/* fload_0	*/ 34,  /* fstore_0 */ 67,
		/* fload_1	*/ 35,  /* fstore_1 */ 68,
		/* fload_2	*/ 36,  /* fstore_2 */ 69,
		/* fload_3	*/ 37,  /* fstore_3 */ 70,
		/* dload		*/ 24,  /* dstore */ 57,
		/* dload_0	*/ 38,  /* dstore_0 */ 71,
		/* dload_1	*/ 39,  /* dstore_1 */ 72,
		/* dload_2	*/ 40,  /* dstore_2 */ 73,
		/* dload_3	*/ 41,  /* dstore_3 */ 74 };

	/**
	 * Linear scan of the 50-entry table, so both general forms such as iload (21) and short forms
	 * such as iload_1 (27) count as local-variable access.
	 */
	public static boolean isVariableAccessOPCode(int opCode) {
		for (int i = 0; i < VAR_ACCESS_OPCODE.length; i++)
			if (VAR_ACCESS_OPCODE[i] == opCode)
				return true;

		return false;

	}

	/** opCode of index-less instruction. ie. "aload_0" or "istore_0" -> "aload" or "istore" */
	public static int getNoIndexOpCode(final int opCode) {
		// Opcodes that are not loads or stores pass through unchanged; general forms such as 25
		// are in the table but match no case below, so they also come back unchanged. Example: 44
		// (aload_2) returns 25 (aload).
		if (!isVariableAccessOPCode(opCode))
			return opCode;

		switch (opCode) {
		case 42:
		case 43:
		case 44:
		case 45:
			return 25;
		case 75:
		case 76:
		case 77:
		case 78:
			return 58;
		case 26:
		case 27:
		case 28:
		case 29:
			return 21;
		case 59:
		case 60:
		case 61:
		case 62:
			return 54;
		case 30:
		case 31:
		case 32:
		case 33:
			return 22;
		case 63:
		case 64:
		case 65:
		case 66:
			return 55;
		case 34:
		case 35:
		case 36:
		case 37:
			return 23;
		case 67:
		case 68:
		case 69:
		case 70:
			return 56;
		case 38:
		case 39:
		case 40:
		case 41:
			return 24;
		case 71:
		case 72:
		case 73:
		case 74:
			return 57;
		}

		return opCode;

	}

	/** indexed opCode of an index-less one. ie. "aload" -> "aload_0" or "istore" -> "istore_0" */
	public static int getIndexOpCode(final int opCode, int idx) {
		// Short forms exist only for indices 0 to 3, so a larger index keeps the general opcode.
		// Example: getIndexOpCode(54, 2) gives 59 + 2 = 61 (istore_2), while getIndexOpCode(54, 7)
		// gives 54.
		if (idx > 3)
			return opCode;

		if (opCode == 25)
			return 42 + idx;

		if (opCode == 58)
			return 75 + idx;

		if (opCode == 21)
			return 26 + idx;

		if (opCode == 54)
			return 59 + idx;

		if (opCode == 22)
			return 30 + idx;

		if (opCode == 55)
			return 63 + idx;

		if (opCode == 23)
			return 34 + idx;

		if (opCode == 56)
			return 67 + idx;

		if (opCode == 24)
			return 38 + idx;

		if (opCode == 57)
			return 71 + idx;

		// An opcode that is not one of the ten general load or store forms is returned as given,
		// whatever idx is.
		return opCode;
	}

	private final static int[] CP_OPCODE = {
		/* anewarray */ 189, /* checkcast */192, /* getfield */180, /* getstatic */ 178,
		/* new         */187, /* putfield */181, /* putstatic */ 179, /*  instanceof */193, 
		/* ldc         */18, /* ldc_w */ 19, /* ldc2_w */20, /* multianewarray */197, 
		/* invokestatic */ 184, 
		/* invokespecial */183,
		/* invokevirtual */ 182, 
		/* invokeinterface */185
		};

	/**
	 * True only for the opcodes listed in CP_OPCODE, which the table labels as
	 * constant-pool-operand instructions; ldc, ldc_w and ldc2_w are included.
	 */
	public static boolean isCPOpcode(int opCode) {
		for (int i = 0; i < CP_OPCODE.length; i++)
			if (CP_OPCODE[i] == opCode)
				return true;
		return false;
	}

	/**
	 * Tag values compared against ConstInfo.getTag() and ConstPool.getTag(); TAG_FLOAD is the
	 * float tag.
	 */
	public final static int TAG_UTF8 = 1;
	public final static int TAG_INT = 3;
	public final static int TAG_FLOAD = 4;
	public final static int TAG_LONG = 5;
	public final static int TAG_DOUBLE = 6;
	public final static int TAG_CLASS_INFO = 7;
	public final static int TAG_STRING = 8;
	public final static int TAG_FIELD = 9;
	public final static int TAG_METHOD = 10;
	public final static int TAG_INTERFACE_METHOD = 11;
	public final static int TAG_NAME_AND_TYPE = 12;

	/**
	 * Numbers get a type suffix, so an integer entry holding 5 prints as "5I". Strings and UTF8
	 * entries are quoted, and indices held in the entry are resolved through cp. A null item or an
	 * unhandled tag yields an empty string.
	 */
	public static String toStringConstInfo(ConstInfo item, ConstPool cp) {
		if (item == null)
			return "";

		if (item.getTag() == TAG_UTF8) {
			Utf8Info info = (Utf8Info) item;
			return "\"" + info.string + "\"";
		}
		if (item.getTag() == TAG_DOUBLE) {
			DoubleInfo info = (DoubleInfo) item;
			return info.value + "D";
		}
		if (item.getTag() == TAG_FLOAD) {
			FloatInfo info = (FloatInfo) item;
			return info.value + "F";
		}
		if (item.getTag() == TAG_INT) {
			IntegerInfo info = (IntegerInfo) item;
			return info.value + "I";
		}
		if (item.getTag() == TAG_LONG) {
			LongInfo info = (LongInfo) item;
			return info.value + "L";
		}
		if (item.getTag() == TAG_STRING) {
			StringInfo info = (StringInfo) item;
			return "\"" + cp.getUtf8Info(info.string) + "\"";
		}
		if (item.getTag() == TAG_NAME_AND_TYPE) {
			NameAndTypeInfo info = (NameAndTypeInfo) item;
			// Prints the raw pool index of the name and of the descriptor in brackets, each
			// followed by the quoted text it points to.
			return "NAT[(N)" + info.memberName + "]:\"" + cp.getUtf8Info(info.memberName) + "\", "
					+ "[(T)" + info.typeDescriptor + "]" + "\"" + cp.getUtf8Info(info.typeDescriptor) + "\"";
		}

		// Field, method and interface method references share the MemberrefInfo layout, so one
		// branch prints all three as class.name {descriptor}.
		if (item.getTag() == TAG_FIELD || item.getTag() == TAG_METHOD || item.getTag() == TAG_INTERFACE_METHOD) {
			MemberrefInfo info = (MemberrefInfo) item;

			String clazz = cp.getClassInfo(info.classIndex);
			String name = getNameAndTypeName2(cp, info.nameAndTypeIndex);
			String desc = getNameAndTypeDescriptor2(cp, info.nameAndTypeIndex);
			return clazz + "." + name + " {" + desc + "}";
		}

		if (item.getTag() == TAG_CLASS_INFO) {
			ClassInfo info = (ClassInfo) item;
			return cp.getUtf8Info(info.name);
		}

		return "";
	}

	/**
	 * Returns the index of the new entry in dst, or -1 for a tag not handled below. idx must be a
	 * valid index into src.
	 */
	public static int copyConstInfo(int idx, ConstPool src, ConstPool dst) {
		int tag = src.getTag(idx);

		if (tag == TAG_UTF8) {
			return dst.addUtf8Info(src.getUtf8Info(idx));
		}

		if (tag == TAG_DOUBLE) {
			return dst.addDoubleInfo(src.getDoubleInfo(idx));
		}

		if (tag == TAG_FLOAD) {
			return dst.addFloatInfo(src.getFloatInfo(idx));
		}

		if (tag == TAG_INT) {
			return dst.addIntegerInfo(src.getIntegerInfo(idx));
		}

		if (tag == TAG_LONG) {
			return dst.addLongInfo(src.getLongInfo(idx));
		}

		if (tag == TAG_STRING) {
			return dst.addStringInfo(src.getStringInfo(idx));
		}

		if (tag == TAG_CLASS_INFO) {
			return dst.addClassInfo(src.getClassInfo(idx));
		}

		if (tag == TAG_NAME_AND_TYPE) {
			// The name-and-type entry is resolved to its two strings in src and then re-added to
			// dst, because its raw UTF8 indices would be meaningless in dst.
			return dst.addNameAndTypeInfo(getNameAndTypeName2(src, idx), getNameAndTypeDescriptor2(src, idx));
		}

		if (tag == TAG_FIELD) {
			return addFieldrefInfo(dst, src.getFieldrefClassName(idx), src.getFieldrefName(idx), src
					.getFieldrefType(idx));
		}

		if (tag == TAG_INTERFACE_METHOD) {
			return addInterfaceMethodrefInfo(dst, src.getInterfaceMethodrefClassName(idx), src
					.getInterfaceMethodrefName(idx), src.getInterfaceMethodrefType(idx));
		}

		if (tag == TAG_METHOD) {
			return addMethodrefInfo(dst, src.getMethodrefClassName(idx), src.getMethodrefName(idx), src
					.getMethodrefType(idx));
		}

		return -1;
	}

	public static ConstInfo getItem(ConstPool cp, int idx) {
		return cp.getItem(idx);
	}

	/**
	 * Adds the name-and-type entry and the class entry to cp first, then builds the method
	 * reference from their two indices and returns the reference's index.
	 */
	public static int addMethodrefInfo(ConstPool cp, String className, String name, String type) {
		int nt = cp.addNameAndTypeInfo(name, type);
		return cp.addMethodrefInfo(cp.addClassInfo(className), nt);
	}

	public static int addFieldrefInfo(ConstPool cp, String className, String name, String type) {
		int nt = cp.addNameAndTypeInfo(name, type);
		return cp.addFieldrefInfo(cp.addClassInfo(className), nt);
	}

	public static int addInterfaceMethodrefInfo(ConstPool cp, String className, String name, String type) {
		int nt = cp.addNameAndTypeInfo(name, type);
		return cp.addInterfaceMethodrefInfo(cp.addClassInfo(className), nt);
	}

	/**
	 * Casts the item at index directly, so index must refer to a name-and-type entry or a
	 * ClassCastException follows. The "2" variants return resolved strings, while
	 * getNameAndTypeDescriptor returns the descriptor's pool index.
	 */
	public static String getNameAndTypeName2(ConstPool cp, int index) {
		NameAndTypeInfo ntinfo = (NameAndTypeInfo) cp.items.elementAt(index);
		return cp.getUtf8Info(ntinfo.memberName);
	}

	public static int getNameAndTypeDescriptor(ConstPool cp, int index) {
		NameAndTypeInfo ntinfo = (NameAndTypeInfo) cp.items.elementAt(index);
		return ntinfo.typeDescriptor;
	}

	public static String getNameAndTypeDescriptor2(ConstPool cp, int index) {
		NameAndTypeInfo ntinfo = (NameAndTypeInfo) cp.items.elementAt(index);
		return cp.getUtf8Info(ntinfo.typeDescriptor);
	}

	private final static int[] RETURN_OPCODE = { //return 부류 opcodes.
		/* return	*/177, /* areturn */176, /* dreturn */175, 
		/* freturn */174, /* lreturn */173, /* ireturn */172 };

	/**
	 * Covers only the six return instructions; throwing exits are handled by isExitOPCode instead.
	 */
	public static boolean isReturnOpcode(int opCode) {
		for (int i = 0; i < RETURN_OPCODE.length; i++)
			if (RETURN_OPCODE[i] == opCode)
				return true;
		return false;
	}

	/**
	 * Counts unconditional jumps, jsr and both switch forms as branches, not just conditional ifs.
	 */
	public static boolean isBranchOpcode(int opCode) {
		switch (opCode) {
		case 167: //goto
		case 200: //goto_w
		case 165: //if_acmpeq
		case 166: //if_acmpne
		case 159: //if_icmpeq
		case 162: //if_icmpge
		case 163: //if_icmpgt
		case 164: //if_icmple
		case 161: //if_icmplt
		case 160: //if_icmpne
		case 153: //ifeq
		case 156: //ifge
		case 157: //ifgt
		case 158: //ifle
		case 155: //iflt
		case 154: //ifne
		case 199: //ifnonnull
		case 198: //ifnull
		case 168:	//jsr
		case 201:	//jsr_w
		case 171:	//lookupswitch
		case 170:	//tableswitch
			return true;
		}
		return false;
	}

	/**
	 * Accepts the six opcodes matched by isReturnOpcode plus 191.
	 */
	public static boolean isExitOPCode(int opCode) {
		switch (opCode) {
		case 176:
		case 175:
		case 174:
		case 172:
		case 173:
		case 177:
		case 191:
			return true;
		}
		return false;
	}

	// long and double locals occupy two words
	public static int getWordCount(int opCode) {
		// Normalizing first lets short forms count too. Example: 32 (lload_2) becomes 22, which
		// returns 2, and any other opcode returns 1.
		opCode = getNoIndexOpCode(opCode);

		if (opCode == 22 //lload
				|| opCode == 24 //dload
				|| opCode == 55 //lstore
				|| opCode == 57 //dstore
		)
			return 2; // double word.

		return 1; // single word.
	}
}

package kr.obnetec.expression.opcode;

import java.util.ArrayList;

/**
 * 구분자로 나열된 값들을 그룹으로 묶어주기 위한 클래스
 * 
 */
public class Group extends ArrayList {
}

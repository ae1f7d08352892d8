/*
 * Singly linked node that pairs a CtField with its initializer; next starts null, so each new node
 * is a list tail.
 */
package kr.obnetec.bci.javassist;

class FieldInitLink {
    FieldInitLink next;
    CtField field;
    CtField.Initializer init;

    FieldInitLink(CtField f, CtField.Initializer i) {
        next = null;
        field = f;
        init = i;
    }
}

package kr.obnetec.bci.javassist;

/**
 * List of ClassPath objects.
 *
 * @see ClassPath
 * @see ClassPool
 */
final class ClassPathList {
    ClassPathList next;
    ClassPath path;

    /**
     * One node of a singly linked list; n becomes the following node.
     */
    ClassPathList(ClassPath p, ClassPathList n) {
        next = n;
        path = p;
    }
}

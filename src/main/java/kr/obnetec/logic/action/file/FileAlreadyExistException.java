/*
 * Checked exception that carries only a message string.
 */
package kr.obnetec.logic.action.file;

public class FileAlreadyExistException extends Exception
{
    
    public FileAlreadyExistException(String message)
    {
        super(message);
    }
}

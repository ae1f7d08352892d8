package kr.obnetec.logic.action.file;

/**
 * 파일 이동
 * 
 * 복사 후 원본을 삭제한다.
 */
public class RenameAction extends CopyAction {
    /**
     * Always true, which turns the inherited copy into a move as the class comment describes.
     */
    @Override
    public boolean isRemove() {
        return true;
    }
}
